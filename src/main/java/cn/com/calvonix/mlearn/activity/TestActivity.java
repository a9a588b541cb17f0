/*
 * Shows the user's tests and opens a chosen one in WebViewActivity, or, when Util.isCNPC is set,
 * loads an exam page for the stored username in an embedded WebView instead. In list mode,
 * initData reads the ck token and protocol_host from the "setting" preferences. initTestData then
 * posts to the test service, parseTestsJson rebuilds testsList, and refreshTestsList rebinds the
 * adapter. A test that needs a photo goes through takePhoto, onActivityResult and doSetPhoto,
 * which uploads the picture and then opens the same test. selectedIndex, photoUri and testsList
 * carry state across these steps and are kept over recreation.
 */
package cn.com.calvonix.mlearn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.adapter.TestAdapter;
import cn.com.calvonix.mlearn.bean.Test;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.PhotoUploadUtil;
import cn.com.calvonix.mlearn.utils.Util;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pgyersdk.crash.PgyCrashManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;

public class TestActivity extends AbstractActivity {

    /**
     * HTTP client, created in initData only when Util.isCNPC is false; initTestData uses it under
     * the same condition.
     */
    private KJHttp kjh;
    @BindView(idName = "root_layout", rid = R.id.class)
    private LinearLayout rootLayout;
    @BindView(idName = "test_title", rid = R.id.class)
    private TextView iTopTitle;
    @BindView(idName = "TestsListView", rid = R.id.class)
    private PullToRefreshListView tPullRefreshTestsListView;
    /**
     * Inner list of the pull-to-refresh view; the click handler subtracts one from its row
     * positions to index testsList.
     */
    ListView tTestsListView;
    private TestAdapter tAdapter;
    /**
     * Replaced by a new list object on each load rather than cleared, which is why
     * refreshTestsList builds a fresh adapter each time.
     */
    private ArrayList<Test> testsList = new ArrayList<Test>();
    private SharedPreferences settings;
    /**
     * Session token from preferences; it is sent as a header and as a query parameter, and
     * appended to test URLs.
     */
    private String ck;
    private String protocol_host;
    /**
     * Stays -1 until a row is clicked; doSetPhoto reads it after the camera returns to find the
     * test the photo belongs to.
     */
    private int selectedIndex = -1;
    /**
     * With touchTime, forms the double-Back window: a second Back within 2000 ms of the recorded
     * touch sends the app home.
     */
    private long waitTime = 2000;
    private long touchTime = 0;
    @BindView(idName = "webTest", rid = R.id.class)
    private WebView webTest;
    /**
     * File URI chosen by takePhoto for the camera output and read back by doSetPhoto.
     */
    private Uri photoUri;
    /**
     * Set-Cookie header from the last successful list response, forwarded to WebViewActivity by
     * openTest; it stays null if no cookie was sent.
     */
    private String cookie;

    /** Keeps the camera flow's photoUri, selectedIndex and testsList if the screen is recreated while the camera app runs. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
        outState.putInt("selectedIndex", selectedIndex);
        outState.putSerializable("testsList", testsList);
    }

    /**
     * Restores the three values saved above; the cast is unchecked because getSerializable returns
     * a plain Serializable.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoUri = savedInstanceState.getParcelable("photoUri");
        selectedIndex = savedInstanceState.getInt("selectedIndex");
        testsList = (ArrayList<Test>) savedInstanceState.getSerializable("testsList");
    }

    @Override
    public void setRootView() {
        setContentView(R.layout.test_layout);
    }

    /**
     * Picks one of two modes. With Util.isCNPC set, the WebView replaces the list layout, but only
     * when a username is stored; with no username, no page loads and visibility stays as the
     * layout defines it. Otherwise the pull-to-refresh list is wired up and loaded.
     */
    @SuppressLint({ "SetJavaScriptEnabled" })
    @Override
    public void initWidget() {
        super.initWidget();

        if (Util.isCNPC) {
            WebSettings mWebSettings = webTest.getSettings();
            mWebSettings.setUseWideViewPort(true);
            mWebSettings.setLoadWithOverviewMode(true);
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebSettings.setDatabaseEnabled(true);
            // The database and app cache both point at one webcache folder under the app's private
            // files directory.
            String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
            KJLoger.log("cacheDirPath:", "cacheDirPath=" + cacheDirPath);
            mWebSettings.setDatabasePath(cacheDirPath);
            mWebSettings.setAppCachePath(cacheDirPath);
            mWebSettings.setAppCacheEnabled(true);
            mWebSettings.setDomStorageEnabled(true);
            webTest.setWebViewClient(new WebViewClient() {
                // Returning true after loadUrl keeps every navigation inside this WebView instead
                // of handing the URL to another app.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    KJLoger.log("shouldOverrideUrlLoading:", "intercept url=" + url);
                    view.loadUrl(url);
                    return true;
                }

                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                    handler.cancel();
                }
            });

            webTest.setWebChromeClient(new WebChromeClient() {
                // Shows the alert text as a short toast and confirms at once, so page script
                // continues without a blocking dialog.
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    KJLoger.log("onJsAlert", "onJsAlert " + message);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    result.confirm();
                    return true;
                }

                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

                    // Grants twice the estimated size; for example, an estimate of 5,000,000 bytes
                    // yields a 10,000,000-byte quota.
                    quotaUpdater.updateQuota(estimatedSize * 2);
                }
            });
            SharedPreferences settings = getSharedPreferences("setting", 0);
            String username = settings.getString("username", null);
            if (!StringUtils.isEmpty(username)) {
                String url = null;
                String host = settings.getString("host",null);
                // The exam page address depends on the stored host setting, and a missing or
                // unmatched host falls to the final URL; the username is appended as ucode.
                if ("203.0.113.179".equals(host)) {
                    url = "http://203.0.113.1:7002/exam/web/resource/swp/modile/exam/index.html?ucode=" + username;
                } else if ("learning-demo.example".equals(host)) {
                    url = "http://quiz-demo.example/demoexam/web/resource/swp/modile/exam/index.html?ucode=" + username;
                } else {
                    url = "https://quiz.example/exam/web/resource/swp/modile/exam/index.html?ucode=" + username;
                }
                webTest.loadUrl(url);
                webTest.setVisibility(View.VISIBLE);
                rootLayout.setVisibility(View.GONE);
            }
        } else {
            // Pulling the list down re-runs the same request that onResume makes.
            tPullRefreshTestsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                    initTestData();
                }
            });
            tTestsListView = tPullRefreshTestsListView.getRefreshableView();
            tTestsListView.setOnItemClickListener(new ItemClickListener());
            initTestData();
            String title = iTopTitle.getText().toString();
            // Replaces the title with the function name looked up for code "02", passing the
            // current title text in as well.
            String testTitle = Util.getFunctionNameByCode("02", title);
            iTopTitle.setText(testTitle);
            webTest.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the test list every time the screen comes to the front; in CNPC mode initTestData
     * does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initTestData();
    }

    /**
     * Row position 1 maps to testsList index 0. A test with needimg set and no accepted image
     * first shows a dialog wired to OnPhotoButtonClickListener; any other test opens directly.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedIndex = position - 1;
            final Test test = testsList.get(selectedIndex);
            if (test.isNeedimg() && !test.isImgok()) {
                ViewInject.create().getExitDialog(view.getContext(),
                        view.getResources().getString(R.string.test_need_img), new OnPhotoButtonClickListener());
            } else {
                openTest(test);
            }
        }
    }

    /**
     * Disables delayed caching so each list request goes to the server. In CNPC mode kjh, ck and
     * protocol_host stay null.
     */
    @Override
    public void initData() {
        super.initData();
        if (!Util.isCNPC) {
            HttpConfig config = new HttpConfig();
            config.useDelayCache = false;
            kjh = new KJHttp(config);
            settings = getSharedPreferences("setting", 0);
            ck = settings.getString("ck", null);
            protocol_host = settings.getString("protocol_host", null);
        }
    }

    /**
     * Posts to protocol_host plus the test service path. Status 1 rebuilds testsList from the data
     * array. Any other status empties the list and shows the server msg. An empty body or a JSON
     * error keeps the old list and shows the no-data notice. In onFinish, the adapter is rebound
     * to whatever testsList holds and the pull animation ends.
     */
    private void initTestData() {
        if (!Util.isCNPC) {
            HttpParams params = new HttpParams();
            params.putHeaders("ck", ck);
            String serviceString = getResources().getString(R.string.test_service_url);

            String postUrl = protocol_host + serviceString + "?ck=" + ck;

            kjh.jsonPost(postUrl, params, false, new HttpCallBack() {
                @Override
                public void onSuccess(Map<String, String> headers, byte[] t) {
                    super.onSuccess(headers, t);
                    // Saved for openTest; it is null when the response carried no Set-Cookie
                    // header.
                    cookie = headers.get("Set-Cookie");
                    String resultStr = new String(t);
                    if (Util.isEmpty(resultStr)) {
                        Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT).show();
                        toastNodata(getResources().getString(R.string.test_nodata));
                    } else {
                        try {
                            JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
                            if (obj.optInt("status", 0) == 1) {
                                JSONArray data = obj.getJSONArray("data");
                                parseTestsJson(data);
                            } else {
                                String msg = obj.getString("msg");
                                testsList = new ArrayList<Test>();
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                toastNodata(getResources().getString(R.string.test_nodata));
                            }
                        } catch (JSONException e) {
                            KJLoger.log("JSONException:", e.toString());
                            toastNodata(getResources().getString(R.string.test_nodata));
                        }
                    }
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    KJLoger.debug(errorNo + ":" + strMsg);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    refreshTestsList();
                    tPullRefreshTestsListView.onRefreshComplete();
                }

            });
        }
    }

    /**
     * Without a server url, builds one from the test_url path, the pkid and ck. Otherwise it
     * appends ck and r, the current time in milliseconds, joining with & when the url already has
     * a query. For example, "x.html?a=1" becomes "x.html?a=1&ck=…&r=…". A url whose only "?" is
     * its first character gets a second "?".
     */
    private void openTest(Test test) {
        String url = test.getUrl();
        String pkid = test.getPkid();
        if (url == null || url.length() == 0) {
            url = protocol_host + getResources().getString(R.string.test_url) + pkid + "&ck=" + ck;
        } else {
            long r = Calendar.getInstance().getTimeInMillis();
            if (url.indexOf("?") > 0) {
                url += "&ck=" + ck + "&r=" + r;
            } else {
                url += "?ck=" + ck + "&r=" + r;
            }
        }
        Intent it = new Intent(getBaseContext(), WebViewActivity.class);
        it.putExtra("action_url1", url);
        it.putExtra("backText", "测评");
        it.putExtra("desc", test.getTitle());
        it.putExtra("cookie", cookie);
        it.putExtra("hideBackTitle", true);
        startActivity(it);
    }

    /**
     * Builds a new adapter over the current testsList, because loads replace the list object and
     * an old adapter would still hold the previous one.
     */
    private void refreshTestsList() {
        tAdapter = new TestAdapter(getBaseContext(), testsList);
        tTestsListView.setAdapter(tAdapter);
        tAdapter.notifyDataSetChanged();
    }

    /**
     * Fills a new testsList by reading every field with optString, so a missing key becomes an
     * empty string. needimg and isimgok count as true only when they equal 1. An element that is
     * not a JSON object is logged and skipped. When nothing was added, the no-data notice is
     * shown; otherwise it is cleared.
     */
    private List parseTestsJson(JSONArray data) {
        testsList = new ArrayList<Test>();
        for (int i = 0; i < data.length(); i++) {
            Test test = new Test();
            JSONObject obj = null;
            try {
                obj = data.getJSONObject(i);
                test.setPkid(obj.optString("pkid"));
                test.setArrange_status(obj.optString("arrange_status"));
                test.setTitle(obj.optString("title"));
                test.setPublishsocre_time(obj.optString("publishsocre_time"));

                test.setExam_type(obj.optString("exam_type"));
                test.setStart_time(obj.optString("start_time"));
                test.setEnd_time(obj.optString("end_time"));
                test.setExam_length(obj.optString("exam_length"));
                test.setIslock(obj.optString("islock"));

                test.setStatus(obj.optString("status"));
                test.setSum_score(obj.optString("sum_score"));
                test.setPass_score(obj.optString("pass_score"));
                test.setQues_number(obj.optString("ques_number"));
                test.setScore(obj.optString("score"));
                test.setApp_status(obj.optString("app_status"));
                test.setUrl(obj.optString("url"));

                test.setNeedimg(obj.optInt("needimg") == 1);
                test.setIsimgok(obj.optInt("isimgok") == 1);

                testsList.add(test);
            } catch (JSONException e) {
                KJLoger.log("parseTestsJson JSONException ", e.toString());
            }
        }
        if (testsList.size() == 0) {
            toastNodata(getResources().getString(R.string.test_nodata));
        } else {
            clearNodataToast();
        }
        return testsList;
    }

    /**
     * The first Back shows the exit hint and records its time. Another Back, for example 1500 ms
     * later, calls SystemTool.goHome rather than finishing; one 2000 ms or more later shows the
     * hint again. Back is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - touchTime >= waitTime) {
                Toast.makeText(getApplicationContext(), R.string.exit_msg, Toast.LENGTH_SHORT).show();
                touchTime = currentTime;
            } else {
                SystemTool.goHome(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getRootNodeResourceId() {
        return R.id.root_layout;
    }

    /**
     * Handles both dialog buttons and plain view clicks, so either kind of photo button starts the
     * camera.
     */
    class OnPhotoButtonClickListener implements DialogInterface.OnClickListener, View.OnClickListener {

        @Override
        public void onClick(View v) {
            takePhoto();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            takePhoto();
        }
    }

    /**
     * Accepts only a photo path ending in .png or .jpg, ignoring case, and opens it as a stream.
     * It uploads the photo under a random UUID name with the test's pkid as pk_arrange, and
     * re-reads ck from preferences for the upload URL. Response code 1 marks the test's image as
     * accepted and opens it. Any other code shows the failure, with the server message appended
     * when one is present, and reports it through PgyCrashManager.
     */
    private void doSetPhoto(int requestCode, Intent data) {
        String picPath = photoUri.getPath();
        InputStream is = null;
        if (picPath != null && (picPath.toLowerCase().endsWith(".png") || picPath.toLowerCase().endsWith(".jpg"))) {

            BitmapFactory.decodeFile(picPath);
            try {
                is = new FileInputStream(picPath);
            } catch (FileNotFoundException e) {
                Toast.makeText(this, getResources().getString(R.string.wrong_image), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.wrong_image), Toast.LENGTH_LONG).show();
            return;
        }
        String fileName = UUID.randomUUID().toString() + ".jpg";

        SharedPreferences settings = getSharedPreferences("setting", 0);
        String ck = settings.getString("ck", null);
        // The test is captured now, so the callback flags and opens this test even if the list
        // has been reloaded meanwhile.
        final Test test = testsList.get(selectedIndex);
        String uploadUrl = protocol_host + "/delearn/picupload.uploadStudentImg.f?ct=android&ck=" + ck
                + "&pk_arrange=" + test.getPkid();
        Toast.makeText(this, getResources().getString(R.string.uploading_pic), Toast.LENGTH_LONG).show();
        PhotoUploadUtil uploadUtil = PhotoUploadUtil.getInstance();
        final Activity activity = this;
        uploadUtil.setOnUploadProcessListener(new PhotoUploadUtil.OnUploadProcessListener() {
            @Override
            public void onUploadProcess(int uploadSize) {
            }

            @Override
            public void initUpload(int fileSize) {
            }

            @Override
            public void onUploadDone(final int responseCode, final String message) {
                // Switches to the UI thread before showing toasts or starting the test screen from
                // the upload result.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (responseCode == 1) {
                            Toast.makeText(activity, getResources().getString(R.string.pic_uploaded), Toast.LENGTH_LONG)
                                    .show();

                            test.setIsimgok(true);
                            openTest(test);
                        } else {
                            String errorMsg = getResources().getString(R.string.upload_failed);
                            if (message != null && message.length() > 0) {
                                errorMsg += "原因：" + message;
                            }
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                            // 异常输出到蒲公英
                            PgyCrashManager.reportCaughtException(TestActivity.this, new Exception(errorMsg));
                        }
                    }
                });
            }
        });
        // Starts the upload; its outcome arrives later through the listener set above.
        uploadUtil.uploadFile(is, fileName, "image", uploadUrl, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the camera leads to an upload; a cancelled capture changes
        // nothing.
        if (resultCode == RESULT_OK) {
            doSetPhoto(requestCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requires mounted external storage. Creates an empty file named from the current time, "IMG_"
     * followed by year, month and day, an underscore, and hour, minute and second. It stores the
     * file's URI in photoUri so the camera writes there and doSetPhoto can read it back, then
     * starts the camera with request code 1.
     */
    private void takePhoto() {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, getResources().getString(R.string.confirm_sd), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String fileName = dateFormat.format(date) + ".jpg";
        String mPhotoPath = "mnt/sdcard/DCIM/Camera/" + fileName;

        File mPhotoFile = new File(mPhotoPath);
        if (!mPhotoFile.exists()) {
            try {
                mPhotoFile.createNewFile();
            } catch (IOException e) {
                Toast.makeText(this, getResources().getString(R.string.cannot_save_image), Toast.LENGTH_LONG).show();
                return;
            }
        }
        photoUri = Uri.fromFile(mPhotoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1);
    }

}
