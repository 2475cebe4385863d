/*
 * Shows one media account's rank lists in a pull-to-refresh list, loads them a page at a time from
 * the server with Volley, and marks each one the current user has saved in the local LitePal
 * store. initView reads the media id and name from the launching intent, wires up the list and
 * requests page 1. Pulling down resets to page 1 and sets pullTaget, so the next response replaces
 * the list; pulling up requests the next page and appends it. The activity and its adapter share
 * the ranks list, so each change to it is followed by notifyDataSetChanged. Tapping a row opens
 * OptionsActivity for that rank, and a matching result flips the rank's saved state and adjusts
 * its collect count.
 */
package net.solbevo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.bean.Rank;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class AttMediaRanksActivity extends BaseActivity {
    PullToRefreshListView mPullToRefreshListView;
    ProgressBar pb;
    MyRanksAdapter adapter;
    List<Rank> ranks;
    /**
     * Last page requested. Pull-up raises it before the request, and the error listener lowers it
     * again so the same page is asked for next time.
     */
    int page = 1;// 分页用的页数
    /**
     * onResponse reads this flag and resets it; while it is true, the current list is cleared
     * before the new page's items are added.
     */
    boolean pullTaget = false;// 刷新时，置为true，保证刷新到最新
    RequestQueue mQueue;
    /**
     * Falls back to 0 when the intent has no mediaId extra, and that value is still sent in the
     * request.
     */
    int mediaId;// 自媒体的id
    String mediaName;// 自媒体的名字，用于为title赋值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gm_mediaranks);
        initView();
    }

    private void initView() {
        mQueue = Volley.newRequestQueue(this);
        mediaId = getIntent().getIntExtra("mediaId", 0);
        mediaName = getIntent().getStringExtra("mediaName");

        ImageView back = (ImageView) findViewById(R.id.back_public);
        back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.titlename_public);
        title.setText(mediaName);
        pb = ((ProgressBar) findViewById(R.id.pb_public));
        pb.setVisibility(View.VISIBLE);

        ranks = new ArrayList<Rank>();
        mPullToRefreshListView = ((PullToRefreshListView) findViewById(R.id.mediaRankList));
        // BOTH turns on pull-down refresh and pull-up paging. onResponse narrows this to
        // PULL_FROM_START after an empty page and sets BOTH again after a refresh.
        mPullToRefreshListView.setMode(Mode.BOTH);
        mPullToRefreshListView
                .setOnRefreshListener(new OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        String label = DateUtils.formatDateTime(
                                getApplicationContext(),  System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        // Update the LastUpdatedLabel
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        page = 1;// 定位第一页
                        pullTaget = true;// 举手下拉刷新，置为true
                        getData(page);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        pullTaget = false;// 举手上拉加载更多，置为false
                        page++;// 页数加1
                        getData(page);
                    }
                });
        mPullToRefreshListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Click positions run one ahead of indexes in ranks, so position 0 opens nothing
                // and position 3 opens ranks.get(2).
                if (position - 1 >= 0) {
                    Intent intent = new Intent(AttMediaRanksActivity.this,
                            OptionsActivity.class);
                    // rankId is sent as a String, while onActivityResult reads the returned
                    // optionRankId as an int.
                    intent.putExtra("rankId", ranks.get(position - 1).getRankId() + "");
                    intent.putExtra("rankImage",
                            ranks.get(position - 1).getImageUrl());
                    // onActivityResult acts on request code 10 only when it comes back with result
                    // code 111.
                    startActivityForResult(intent, 10);
                }
            }
        });
        ListView list = mPullToRefreshListView.getRefreshableView();
        registerForContextMenu(list);
        // The adapter holds this same ranks list, so clearing or appending to it here changes what
        // the adapter shows.
        adapter = new MyRanksAdapter(ranks, this);
        list.setAdapter(adapter);
        getData(page);
    }

    /**
     * Queues a GET for one page of this media's ranks. Volley calls both listeners on the main
     * thread, so they can update views and ranks directly.
     */
    private void getData(int page) {
        JsonObjectRequest jor = new JsonObjectRequest(
                "https://app.server.example/media/rank/list?mediaId=" + mediaId + "&page="
                        + page, null, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A pull-down refresh drops the old items first and turns pull-up paging back on,
                // in case an earlier empty page turned it off.
                if (pullTaget == true) {
                    ranks.clear();
                    Toast.makeText(AttMediaRanksActivity.this, "刷新成功", Toast.LENGTH_SHORT)
                            .show();
                    pullTaget = false;
                    mPullToRefreshListView.setMode(Mode.BOTH);
                }
                List<Rank> tempList = PublicUtils.resolveJsonRankList(
                        response, 0);
                // A null page while the list is still empty means the media has no ranks at all,
                // so the user is told and the activity closes.
                if (tempList == null && ranks.size() == 0) {
                    Toast.makeText(AttMediaRanksActivity.this,
                            "该媒体没有发布榜单", Toast.LENGTH_SHORT).show();
                    AttMediaRanksActivity.this.finish();
                } else {
                    // A null later page ends paging: the mode becomes PULL_FROM_START, which
                    // disables pull-up until a pull-down refresh sets BOTH again.
                    if (tempList == null) {
                        Toast.makeText(AttMediaRanksActivity.this,
                                "没有了", Toast.LENGTH_SHORT).show();
                        mPullToRefreshListView.onRefreshComplete();
                        mPullToRefreshListView
                                .setMode(Mode.PULL_FROM_START);
                    } else {
                        for (Rank rank : tempList) {
                            // A rank counts as saved when at least one SaveRank row matches both
                            // the current user's uuid and this rankId. This means one database
                            // query for each rank in the page.
                            rank.setSave(DataSupport.where("uuid = ? and rankId = ?", PublicUtils.getUuid(AttMediaRanksActivity.this), rank.getRankId() + "").find(SaveRank.class).size() > 0);
                            ranks.add(rank);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                    pb.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Steps back the page increment, so a failed request for page 3 leaves page at 2
                // and the next pull-up asks for page 3 again.
                AttMediaRanksActivity.this.page--;
                Toast.makeText(AttMediaRanksActivity.this, "请检查网络",
                        Toast.LENGTH_SHORT).show();
                mPullToRefreshListView.onRefreshComplete();
                pb.setVisibility(View.GONE);
            }
        });
        mQueue.add(jor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_public:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data must carry the optionRankId extra. If the extra is missing or 0, nothing changes.
        if (requestCode == 10 && resultCode == 111) {
            int rankId = data.getIntExtra("optionRankId", 0);
            if (rankId != 0) {
                // Each rank with a matching id is toggled: a saved rank loses one collect, an
                // unsaved rank gains one, and then isSave is inverted. For example, an unsaved
                // rank with 4 collects becomes saved with 5.
                for (int i = 0; i < ranks.size(); i++) {
                    if (ranks.get(i).getRankId() == rankId) {
                        if (ranks.get(i).isSave() == true) {
                            Rank rank = ranks.get(i);
                            rank.setCollectCount(rank.getCollectCount() - 1);
                            ranks.set(i, rank);
                        } else {
                            Rank rank = ranks.get(i);
                            rank.setCollectCount(rank.getCollectCount() + 1);
                            ranks.set(i, rank);
                        }
                        ranks.get(i).setSave(!ranks.get(i).isSave());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the image loader's in-memory cache when this screen goes away.
        ImageLoader.getInstance().clearMemoryCache();
        if (ranks != null) {
            ranks.clear();
        }
    }

    /**
     * Binds each rank to a gm_main_item row, reusing rows through a ViewHolder kept in the view's
     * tag.
     */
    private class MyRanksAdapter extends BaseAdapter {
        Context context;
        List<Rank> ranks;
        DisplayImageOptions options;

        public MyRanksAdapter(List<Rank> ranks, Context context) {
            super();
            this.ranks = ranks;
            this.context = context;
            options = PublicUtils.getDisplayImageOptions();
            mQueue = Volley.newRequestQueue(context);
        }

        @Override
        public int getCount() {
            return ranks.size();
        }

        @Override
        public Object getItem(int position) {
            return ranks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is none to recycle; its child views are looked up
            // once and cached in the holder.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.gm_main_item, null);
                holder = new ViewHolder();
                holder.rankImage = ((ImageView) convertView
                        .findViewById(R.id.rank_item_iv));
                holder.titleTv = ((TextView) convertView
                        .findViewById(R.id.item_name));
                holder.browsesTv = ((TextView) convertView
                        .findViewById(R.id.rank_browses));
                holder.commentsTv = ((TextView) convertView
                        .findViewById(R.id.rank_comments));
                holder.collectsTv = ((TextView) convertView
                        .findViewById(R.id.rank_collects));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleTv.setText(ranks.get(position).getTitle());
            holder.browsesTv.setText(ranks.get(position).getBrowseCount() + "");
            holder.commentsTv.setText(ranks.get(position).getCommentCount()
                    + "");
            holder.collectsTv
                    .setText(ranks.get(position).getCollectCount() + "");
            holder.rankImage.setScaleType(ScaleType.CENTER_CROP);

            // The rank's image path is appended to a fixed image host, and the loader fetches the
            // image asynchronously using the shared display options.
            ImageLoader.getInstance().displayImage(
                    "http://images.server.example/"
                            + ranks.get(position).getImageUrl(),
                    holder.rankImage, options);

            return convertView;
        }

        private class ViewHolder {
            ImageView rankImage;
            TextView titleTv;
            TextView browsesTv;
            TextView commentsTv;
            TextView collectsTv;
        }
    }
}
