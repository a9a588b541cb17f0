/*
 * Shows a ranking table of top students, fetched from the main service with pull-to-refresh.
 * initData builds a caching HTTP client whose cache time depends on the hour, and reads ck and
 * protocol_host from preferences. initWidget wires the pull view and loads once, and each pull
 * calls the same refreshList. When a network is available, the cached copy for the request URL is
 * cleared before posting. Each successful response binds its data array to a new table adapter.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.adapter.StudentTop10InTableAdapter;
import cn.com.calvonix.mlearn.utils.CatcheHelper;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.Util;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;

public class TopStudentsActivity extends AbstractActivity {

    protected KJHttp kjh;
    protected SharedPreferences settings;
    protected String ck;
    protected String protocol_host;
    /**
     * Data array from the last successful response; null until then.
     */
    private JSONArray dataArray = null;
    @BindView(click = true, idName = "btnBack", rid = R.id.class)
    protected Button btnBack;
    @BindView(idName = "studentsListView", rid = R.id.class)
    protected PullToRefreshListView pullListView;
    /**
     * Inner list of the pull view; it is set in initPullRefreshView, which must run before
     * refreshList binds an adapter to it.
     */
    ListView fDataListView;

    @Override
    public void setRootView() {
        setContentView(R.layout.topstudents_layout);
    }
    
    @Override
    public void initData() {
        super.initData();

        HttpConfig config = new HttpConfig();

        // StringUtils.toInt returns 0 when the hour text does not parse. At hour 14 the shorter
        // 100 applies; at 12 or 22 the longer 400 does.
        int h = StringUtils.toInt(StringUtils.getDataTime("HH"), 0);
        if (h > 12 && h < 22) {// 13点到21点，缓存时间较短
            config.cacheTime = 100;
        } else {// 其余时间，缓存时间较长
            config.cacheTime = 400;
        }
        config.useDelayCache = true;

        kjh = new KJHttp(config);
        settings = getSharedPreferences("setting", 0);
        ck = settings.getString("ck", null);
        protocol_host = settings.getString("protocol_host", null);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        initPullRefreshView();
        refreshList();
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        int id = v.getId();
        switch (id) {
        case R.id.btnBack:
            finish();
            break;
        }
    }

    private void initPullRefreshView() {
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshList();
            }

        });
        fDataListView = pullListView.getRefreshableView();
    }

    /**
     * svc, fn and ck go both into the headers and into the query string. The same postUrl is used
     * as the key when clearing the cache.
     */
    private void refreshList() {
        HttpParams params = new HttpParams();
        params.putHeaders("ck", ck);
        final String svcString = this.getResources().getString(R.string.main_service);
        final String fnString = "topStudent";
        params.putHeaders("svc", svcString);
        params.putHeaders("fn", fnString);
        final String postUrl = protocol_host + this.getResources().getString(R.string.service_url) + "?ck=" + ck
                + "&svc=" + svcString + "&fn=" + fnString;

        if (SystemTool.checkNet(this)) {
            // 如果网络可用， 则不用缓存
            CatcheHelper.clearnCacheDataByUrl(postUrl, kjh, getApplicationContext());
        }

        // A status of 0 shows the server msg. Any other status binds the data array, and a missing
        // array or parse error falls to the catch, which shows server_callback_none.
        kjh.jsonPost(postUrl, params, true, new HttpCallBack() {
            @Override
            public void onSuccess(String resultStr) {
                super.onSuccess(resultStr);
                if (Util.isEmpty(resultStr)) {
                    Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
                        int status = obj.optInt("status", 0);
                        if (status == 0) {
                            String msg = obj.getString("msg");
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        } else {
                            dataArray = obj.getJSONArray("data");
                            StudentTop10InTableAdapter tableAdapter = new StudentTop10InTableAdapter(getBaseContext(),
                                    dataArray);
                            fDataListView.setAdapter(tableAdapter);
                            tableAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        KJLoger.log("folder_service  Exception:", e.toString());
                        Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // An errorNo of -1 gets the generic network-error text; any other code is shown as
                // "code:message".
                if (errorNo == -1) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Ends the pull animation whether the request succeeded or failed.
                pullListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected int getRootNodeResourceId() {
        return R.id.root_layout;
    }

}
