/*
 * Builds query-string URLs against one configurable endpoint, sends them through HttpUtil.request
 * and turns each reply into an org.json JSONObject. Constructing with a Context reads the stored
 * auth cookie once and appends the app's versionName to apiUrl. After that, each request method
 * appends "m=<module>&a=<action>", its own parameters and the cookie, and passes either a form
 * RequestBody or a null JSONObject as the second argument. Only getCategories skips HttpUtil and
 * calls Apache Commons HttpClient directly. Each method reports failure in one of three ways: it
 * throws an ApiException carrying the original message, returns an empty JSONObject, or returns
 * null, so callers must check which of these contracts they are calling.
 */
package com.zenvivik.android.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.AppLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the cookie it read at construction, so code that stores a new cookie after
 * login must build a new ApiClient before later calls will send it.
 */
public class ApiClient {
    /**
     * Only the Context constructor sets this field, and only getHomeIndex reads it, to pass to
     * MobclickAgent.reportError; with the no-arg constructor it stays null.
     */
    private Context context;
    /**
     * The system property is read when each instance is created. The trailing "&" lets the
     * constructor and every method append "key=value" pairs directly, for example default host +
     * "?apptype=android&versionum=<versionName>&m=my&a=profile&cookie=<cookie>".
     */
    public String apiUrl = System.getProperty("zenvivik.server", "https://app.service.example/") + "?apptype=android&"; // API接口地址; -Dzenvivik.server points it at another host
    /**
     * Starts empty, so an instance that never loads a stored value sends "cookie=" with no value
     * on every request.
     */
    private String cookie = "";
    /**
     * Leaves context null, the cookie empty and apiUrl without a versionum segment; requests still
     * work but carry neither.
     */
    public ApiClient() {

    }

    /**
     * Must be called with a Context that can reach the app's SharedPreferences and PackageManager;
     * both reads happen once, here, and later changes are not seen by this instance.
     */
    public ApiClient(Context widgetContext) {
        this.context = widgetContext;
        // Reads the private "zenvivik" preferences file; a missing "kaoder_auth" entry falls back
        // to the empty string rather than null, so the URL concatenations below never insert
        // "null".
        SharedPreferences sp = widgetContext.getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
        this.cookie =  sp.getString("kaoder_auth", "");
        try {
            // Flags 0 asks only for basic package data, which is enough for versionName.
            PackageInfo pi = widgetContext.getPackageManager().getPackageInfo(widgetContext.getPackageName(), 0);
            String versionName = pi.versionName;
            // Appended once per instance, so a client built with versionName V produces
            // "...?apptype=android&versionum=V&" before any method adds its own parameters.
            apiUrl = apiUrl + "versionum=" + versionName + "&";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails the stack trace is printed and construction carries on:
            // the cookie is already loaded and apiUrl simply lacks the versionum pair.
            e.printStackTrace();
        }
    }

    //登录
    public JSONObject login(String username, String password) throws ApiException, JSONException {
        // Only the cookie goes in the query; the credentials travel in the form body built on the
        // next line.
        String url = this.apiUrl + "m=carduser&a=login&cookie=" + this.cookie;
        // The username argument is sent as the "telphone" field, so callers pass the phone number
        // here.
        RequestBody requestBody =  new FormEncodingBuilder().add("telphone",username).add("password",password).build();
        try {
            // Only ApiException from the transport is caught and rewrapped; a reply that is not
            // valid JSON makes the JSONObject constructor throw JSONException, which reaches the
            // caller unchanged as the signature declares.
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        } catch (ApiException e) {
            // Only the message text is carried into the new exception, under a fixed prefix; the
            // original exception object is not attached.
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 注册
    public JSONObject register(String username, String password,String phonenumber,String gender,String avatar) throws ApiException, JSONException {
        // Registration goes to the same carduser module as login, with action reg.
        String url = this.apiUrl + "m=carduser&a=reg&cookie=" + this.cookie;
        // Parameter names and form fields differ: phonenumber goes to "telphone", while username
        // goes to the separate "username" field; gender and avatar are passed through as given.
        RequestBody requestBody =  new FormEncodingBuilder().add("telphone",phonenumber).add("password",password).add("username",username).add("gender",gender).add("avatar",avatar).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        } catch (ApiException e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 根据手机找回密码
    public JSONObject forgotPasswordByPhone(String username) throws ApiException, JSONException {
        // Phone-based recovery uses the mobilereg module; the email variant below uses the user
        // module with the same action name.
        String url = this.apiUrl + "m=mobilereg&a=forgotpwd&cookie=" + this.cookie;
        // The single argument is posted as "telphone" despite its parameter name.
        RequestBody requestBody =  new FormEncodingBuilder().add("telphone",username).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        } catch (ApiException e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 根据邮箱找回密码
    public JSONObject forgotPasswordByEmail(String username) throws ApiException, JSONException {
        // Same action as the phone variant but under m=user, with the argument sent as "email".
        String url = this.apiUrl + "m=user&a=forgotpwd&cookie=" + this.cookie;
        RequestBody requestBody =  new FormEncodingBuilder().add("email",username).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        } catch (ApiException e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    /**
     * Uses the mobilereg module like forgotPasswordByPhone; the code argument is posted as the
     * "activation" field next to the phone number and new password.
     */
    public JSONObject changePassword(String username,String password,String code) throws ApiException, JSONException {
        // Like the other account calls, only ApiException is rewrapped here; a malformed reply
        // surfaces as JSONException.
        String url = this.apiUrl + "m=mobilereg&a=dochange&cookie=" + this.cookie;
        RequestBody requestBody =  new FormEncodingBuilder().add("telphone",username).add("password",password).add("activation",code).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        } catch (ApiException e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }




    //修改用户资料
    public JSONObject updateProfile(Map<String,Object> profile) throws ApiException {
        // Declared outside the try but assigned inside it, so every failure path, including
        // building the URL, ends in the single catch below.
        String url;
        try {
            url = this.apiUrl + "m=my&a=resetinfo&cookie=" + this.cookie;
            // The profile map must hold province, industry, stage, signature, username and gender
            // with non-null values; a missing key makes toString throw NullPointerException, which
            // the catch turns into ApiException. The cookie is sent both in the query and as a
            // form field.
            FormEncodingBuilder fb = new FormEncodingBuilder().add("cookie",this.cookie).add("province",profile.get("province").toString()).add("industry",profile.get("industry").toString()).add("stage",profile.get("stage").toString()).add("signature",profile.get("signature").toString()).add("username",profile.get("username").toString());
            // Avatar is optional: without the key no avatar field is posted at all.
            if(profile.containsKey("avatar")){
                // The map value is treated as a file path; its bytes are Base64-encoded with
                // Base64.DEFAULT, which wraps output across lines, and posted as text.
                fb.add("avatar", Base64.encodeToString(FileUtils.readFileBytes(profile.get("avatar").toString()),Base64.DEFAULT));
            }
            // Gender is normalised to one of three values: "1" stays "1", "0" stays "0", and
            // anything else, such as "" or "m", is sent as "2".
            if(profile.get("gender").toString().equals("1")){
                fb.add("gender","1");
            }else if(profile.get("gender").toString().equals("0")){
                fb.add("gender","0");
            }else{
                fb.add("gender", "2");
            }
            // The form is built only after every optional and normalised field has been added,
            // because build freezes the field list.
            String ret = HttpUtil.request(url,fb.build());
            return new JSONObject(ret);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    /**
     * Hits the same m=my&a=profile endpoint as getMyProfile, but lets JSONException through
     * unwrapped, whereas getMyProfile wraps every failure.
     */
    public JSONObject getProfile() throws ApiException, JSONException {
        String url = this.apiUrl + "m=my&a=profile&cookie=" + this.cookie;
        try {
            // Casting null to JSONObject picks the JSONObject overload of HttpUtil.request, so no
            // form body is attached; the other calls in this class with no body use the same cast.
            String ret = HttpUtil.request(url,(JSONObject) null);

            return new JSONObject(ret);
        } catch (ApiException e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 获取我的空间数据
    public JSONObject getHomeIndex() {
        // The fixed mycenter=1&clicktype=1 pair is the same one getFeedList adds when isMe is
        // true.
        String url = this.apiUrl + "m=index&a=myindex&cookie="+cookie+"&mycenter=1&clicktype=1";
        JSONObject jsonObject;
        // Initialised to "" so the second error report below has a value even when the request
        // itself threw before a reply arrived.
        String ret = "";
        try {
            ret = HttpUtil.request(url,(JSONObject) null);
            jsonObject = new JSONObject(ret);
        } catch (Exception e) {
            // Both the exception and the raw reply text are sent to MobclickAgent; when parsing
            // failed, the second report shows exactly what the server returned.
            MobclickAgent.reportError(context, e);
            MobclickAgent.reportError(context,"m=index&a=myindex : " + ret);
            e.printStackTrace();
            // This method never throws: every failure becomes an empty JSONObject, so callers must
            // test for missing keys instead of catching.
            return new JSONObject();
        }
        return jsonObject;
    }

    // 退出
    public JSONObject logout() throws ApiException {
        // Logging out only calls the server; the cookie field of this instance is not cleared, so
        // later calls on the same object still send it.
        String url = this.apiUrl + "m=user&a=logout&cookie=" + this.cookie;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    //获取私信列表
    public JSONObject getPrivateMessages(int page) throws ApiException {
        // The page number is appended after the cookie; its range is not checked here.
        String url = this.apiUrl + "m=my&a=pminbox&cookie=" + this.cookie + "&page=" + page;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    //发送私信
    public JSONObject sendPrivateMessage(int toUid, String message) throws ApiException {
        String url = this.apiUrl + "m=pm&a=sendpm&cookie=" + this.cookie;
        // The int recipient id becomes text through ""+toUid, and the cookie is repeated as a form
        // field next to the query copy.
        RequestBody requestBody =  new FormEncodingBuilder().add("touid",""+toUid).add("message",message).add("cookie",cookie).build();
        try {
            String ret = HttpUtil.request(url, requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误: " + e.getMessage());
        }
    }

    // 获取私信聊天记录
    public JSONObject getChats(int pmid, int fromUid,int page) throws ApiException {
        String url;
        // A pmid of 0 omits the pmid parameter and selects the conversation by fromuid alone, for
        // example pmid=0, fromUid=7, page=1 gives "m=pm&a=chats&fromuid=7&page=1&cookie=<cookie>";
        // any other pmid is sent as well.
        if(pmid == 0){
            url = this.apiUrl + "m=pm&a=chats&fromuid=" + fromUid + "&page=" + page + "&cookie=" + this.cookie;
        }else{
            url = this.apiUrl + "m=pm&a=chats&cookie=&pmid=" + pmid +"&fromuid=" + fromUid + "&page=" + page + "&cookie=" + this.cookie;
        }
        // The full request URL, cookie included, is written through AppLog before the request is
        // made.
        AppLog.log(url);
        try {
            String ret = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误: " + e.getMessage());
        }
    }

    // 获取新回帖列表
    public JSONObject getReplies(int page) throws ApiException {
        // Reply list for the current user; paging works the same way as getPrivateMessages.
        String url = this.apiUrl + "m=my&a=replys&cookie=" + this.cookie + "&page=" + page;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 获取新通知列表
    public JSONObject getNotices(int page) throws ApiException {
        // Notices are fetched by page from the my module, like replies above.
        String url = this.apiUrl + "m=my&a=notices&cookie=" + this.cookie + "&page=" + page;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            // The raw reply is printed before parsing, so even a body that fails JSON parsing
            // shows up in standard output.
            System.out.println("通知json" +ret);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 获取版块分区列表
    public JSONObject getCategories() throws ApiException {
        // Without a cateid this asks for the top-level category list; getCategoryForums sends the
        // same action with cateid to get one category's forums.
        String url = this.apiUrl + "m=index&a=get_category&cookie=" + this.cookie;
        String result;
        GetMethod method = null;
        try {
            // A fresh HttpClient is created for each call, so no connection state is shared
            // between calls or with HttpUtil.
            HttpClient client = new HttpClient();
            method = new GetMethod(url);
            // The returned status code is not inspected; an error page comes back as a body that
            // fails JSON parsing and is reported through the ApiException below.
            client.executeMethod(method);
            result = method.getResponseBodyAsString();
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        } finally {
            // Runs on success and failure alike so the connection is released even when parsing
            // throws; the null check covers a failure before the GetMethod was created.
            if (method != null) method.releaseConnection();
        }
    }

    // 获取分区下的版块列表
    public JSONObject getCategoryForums(int cid) throws ApiException {
        // Same action as getCategories, narrowed by cateid, but sent through HttpUtil rather than
        // HttpClient.
        String url = this.apiUrl + "m=index&a=get_category&cateid=" + cid + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取索引帖子列表
    public JSONObject getIndexThreads(int cid,int page,boolean isMore) throws ApiException {
        // A cid of -1 requests the digest listing and ignores categories; any other value,
        // including 0, is sent as category=cid, for example cid=3, page=2 gives
        // "m=index&a=index&category=3&page=2&cookie=<cookie>".
        String url = this.apiUrl +
                (cid == -1 ? "m=index&a=index&digest=1&page=" + page + "&cookie=" + this.cookie :
                        "m=index&a=index&category=" + cid + "&page=" + page + "&cookie=" + this.cookie);
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取最新帖子列表
    public JSONObject getLatestThreads(int page,boolean flag) throws ApiException {
        // The URL depends only on page; latest=1 selects the latest listing from the same index
        // action used by getIndexThreads.
        String url = this.apiUrl + "m=index&a=index&latest=1&page=" + page + "&cookie=" + this.cookie ;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }


    // 搜索版块
    public JSONObject searchForums(String keyword,int page) throws ApiException {
        // Uri.encode percent-escapes the keyword, so spaces, "&" or non-ASCII text cannot break
        // the query string; page and cookie are added as they are.
        String url = this.apiUrl + "m=so&a=forum&keyword=" + Uri.encode(keyword) + "&page=" + page + "&cookie=" + this.cookie ;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取推荐版块
    public JSONObject getHotForums() throws ApiException {
        // No parameters besides the cookie; the server decides which forums count as hot.
        String url = this.apiUrl + "m=forum&a=gethotforum&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 搜索用户
    public JSONObject searchUsers(String keyword,int page) throws ApiException {
        // User search uses the same so module and keyword encoding as searchForums, with action
        // user.
        String url = this.apiUrl + "m=so&a=user&keyword=" + Uri.encode(keyword) + "&page=" + page + "&cookie=" + this.cookie ;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 搜索帖子
    public JSONObject searchThreads(String keyword,int page,int fid) throws ApiException {
        // Shares the encoding and paging of the other search calls, with action thread.
        String url = this.apiUrl + "m=so&a=thread&keyword=" + Uri.encode(keyword) + "&page=" + page + "&cookie=" + this.cookie ;
        // A fid of 0 means no forum filter; any other value limits the search to that forum.
        if( fid != 0 )
            url = url + "&fid=" + fid;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }


    // 搜索推荐帖子
    public JSONObject searchThreadsByStar(String keyword,int page) {
        // Same search as searchThreads without the fid filter, plus the fixed astar=5 parameter.
        String url = this.apiUrl + "m=so&a=thread&keyword=" + Uri.encode(keyword) + "&astar=5&page=" + page + "&cookie=" + this.cookie ;

        // Starts as null and is only replaced after a successful parse, so a null return means the
        // request or the parse failed.
        JSONObject json = null;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            json = new JSONObject(result);
        }catch (Exception e) {
            // Swallows the exception without logging and returns null; this method never throws,
            // so callers must null-check.
            return json;
        }
        return json;
    }


    // 获取我的个人中心数据
    public JSONObject getMyProfile() throws ApiException {
        // Same endpoint as getProfile, but every failure, including a parse error, becomes
        // ApiException.
        String url = this.apiUrl + "m=my&a=profile&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取我的版块列表
    public JSONObject getMyForums(int page,String type) throws ApiException {
        // The type string is inserted without encoding, so callers must pass a value that is
        // already safe in a URL.
        String url = this.apiUrl + "m=my&a=forumsall&type=" + type + "&cookie=" + this.cookie + "&page=" + page;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取用户版块列表
    public JSONObject getUserForums(int page,String uid,boolean flag) throws ApiException {
        // Uses the ta module with an explicit uid for another user's forums, as opposed to
        // getMyForums under m=my; uid is inserted as given.
        String url = this.apiUrl + "m=ta&a=forumsall&uid=" + uid + "&page=" + page + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取粉丝
    public JSONObject getFans(int page) throws ApiException {
        // Fans list of the current user, identified by the cookie, with paging.
        String url = this.apiUrl + "m=my&a=fans&cookie=" + this.cookie + "&page=" + page + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取关注
    public JSONObject getFollows(int page) throws ApiException {
        // Follow list of the current user; same shape as getFans.
        String url = this.apiUrl + "m=my&a=follows&cookie=" + this.cookie + "&page=" + page;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 添加关注
    public JSONObject addFollow(int uid) throws ApiException {
        // The uid to follow goes in the query string, while cancelFollow below posts its uid as a
        // form field.
        String url = this.apiUrl + "m=my&a=add_follow&cookie=" + this.cookie + "&uid=" + uid;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 取消关注
    public JSONObject cancelFollow(int uid) throws ApiException {
        String url = this.apiUrl + "m=my&a=cancel_follow&cookie=" + this.cookie;
        // The uid is posted as text in the "uid" field, so unfollowing needs a body while
        // following does not.
        RequestBody requestBody =  new FormEncodingBuilder().add("uid",""+uid).build();
        try {
            String result = HttpUtil.request(url,requestBody);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取点评
    public JSONObject getDigests(int page,int isGood,int isFirst,int fid) throws ApiException {
        // ismore=1 is always sent; the three filters after it are optional.
        String url = this.apiUrl + "m=my&a=digests&cookie=" + this.cookie + "&page=" + page + "&ismore=1";
        // Each filter is appended only when nonzero, so 0 means "not set". For example isGood=1,
        // isFirst=0, fid=0 adds only "&isgood=1", and the order in the URL is isgood, fid, isfirst
        // whatever the argument order.
        if( isGood != 0 )
            url = url + "&isgood=" + isGood;
        if( fid != 0 )
            url = url + "&fid=" + fid;
        if( isFirst != 0 )
            url = url + "&isfirst=" + isFirst;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 收藏帖子
    public JSONObject getStores(int page,int isGood) throws ApiException {
        // Stored threads of the current user, paged, with the same optional isgood filter as
        // getDigests.
        String url = this.apiUrl + "m=my&a=stores&cookie=" + this.cookie + "&page=" + page;
        // isGood of 0 leaves the filter out entirely.
        if( isGood != 0 )
            url = url + "&isgood=" + isGood;
        try {
            String result = HttpUtil.request(url, (JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取动态
    public JSONObject getFeedList(int fid,boolean isMe,boolean loggedIn,int page,String feedType) throws ApiException {
        // fid and feedType are inserted without checks; a null feedType would appear as the text
        // "null" through string concatenation.
        String url = this.apiUrl + "m=thread&a=getfeedlist&fid=" + fid + "&feedtype=" + feedType + "&page=" + page + "&cookie=" + this.cookie;
        // The mycenter=1&clicktype=1 pair added here for the user's own feed matches the one
        // getHomeIndex always sends.
        if( isMe ) {
            url = url + "&mycenter=1&clicktype=1";
        }
        try {
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 发现更多新动态
    public JSONObject getNewsList(int fid,int page) throws ApiException {
        // Paged news list for one forum; unlike getFeedList there are no type or user flags.
        String url = this.apiUrl + "m=thread&a=my_news_list&fid=" + fid + "&page=" + page + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 点击版块信息菜单，获取附加数据
    public JSONObject getForumThreadCount(int fid) throws ApiException {
        // Fetches the extra counts shown in a forum's info menu, keyed by fid only.
        String url = this.apiUrl + "m=thread&a=get_x_fcount&fid=" + fid + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取文章列表
    public JSONObject getTopicList(int fid,int stopicid,int page) throws ApiException {
        // Lists articles of one stopic within a forum; both ids and the page go in the query.
        String url = this.apiUrl + "m=stopic&a=get_topic_list&fid=" + fid + "&stopicid=" + stopicid + "&page=" + page + "&cookie=" + this.cookie;
        try {
            // The URL, including the cookie, is logged before the request, so it appears even when
            // the call fails.
            AppLog.log("文章列表:" + url);
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取版块编辑人数
    public JSONObject getEditor(int fid) throws ApiException {
        // Editor data for one forum, keyed by fid.
        String url = this.apiUrl + "m=thread&a=beditor&fid=" + fid + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取帖子内容
    public JSONObject getThreadView(int fid,int tid,boolean canFeed) throws ApiException {
        // Reads one thread by forum and thread id; all parameters are in the query, so no body is
        // sent.
        String url = this.apiUrl + "m=thread&a=view&fid=" + fid + "&tid=" + tid + "&apptype=android&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 取消编辑
    public JSONObject cancelEditor(int fid)  {
        // This call never throws: any failure is printed and answered with an empty JSONObject.
        String url = this.apiUrl + "m=thread&a=cancel_editor&fid=" + fid + "&cookie=" + this.cookie;
        try {
            String results = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(results);
        }catch (Exception e) {
            e.printStackTrace();
            // An empty object on failure lets callers read fields with opt-style getters without a
            // null check.
            return new JSONObject();
        }
    }

    // 获取楼中楼
    public JSONObject getReplyTwoList(int fid,int replyid,boolean flag) throws ApiException {
        // Nested replies are fetched by the parent reply id within a forum; there is no page
        // parameter.
        String url = this.apiUrl + "m=reply&a=replytwolist&fid=" + fid + "&replyid=" + replyid + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取文章评论
    public JSONObject getReplyInfo(int stopicid,int fid,int replyid,boolean flag) throws ApiException{
        // Article reply details need stopicid, replyid and fid together in the query.
        String url = this.apiUrl + "m=stopic&a=get_reply_info&stopicid=" + stopicid + "&replyid=" + replyid + "&fid=" + fid + "&cookie=" + this.cookie;
        try {
            String result = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(result);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //获取评论
    public JSONObject getTopicReplyInfo(int topicid,int fid,int replyid,boolean flag) throws ApiException{
        // Same shape as getReplyInfo but under the topic module with topicid.
        String url = this.apiUrl + "m=topic&a=topic_replyinfo&topicid=" + topicid + "&replyid=" + replyid + "&fid=" + fid + "&cookie=" + this.cookie;
        try{
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 回复楼中楼
    public JSONObject replyTwo(int fid,int tid,String message,int toreplyid) throws ApiException {
        // Posting a nested reply sends everything in the form body; only the cookie goes in the
        // query.
        String url = this.apiUrl + "m=reply&a=replytwo&cookie=" + this.cookie;
        // Integer ids become strings through ""+ concatenation; toreplyid names the reply being
        // answered.
        RequestBody requestBody =  new FormEncodingBuilder().add("fid",""+fid).add("tid",""+tid).add("message",message).add("toreplyid",""+toreplyid).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //添加评论
    public JSONObject addTopicReply(int fid,int stopicid,String message,int toreplyid) throws ApiException{
        // Posts to the same stopic_reply_add action as addStopicReply, but also sends toreplyid,
        // so it can target a specific reply.
        String url = this.apiUrl + "m=stopic&a=stopic_reply_add&cookie=" + this.cookie;
        // fid, stopicid and toreplyid are converted to text; message is passed as given.
        RequestBody requestBody = new FormEncodingBuilder().add("fid",""+fid).add("stopicid",""+stopicid).add("message",message).add("toreplyid",""+toreplyid).build();
        try{
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //升华主题
    public JSONObject levelUp(int fid,int tid,String reason) throws ApiException{
        // Promotes a thread; the reason argument is posted under the "description" field.
        String url = this.apiUrl + "m=thread&a=levelup_v423&cookie=" + this.cookie;
        // Same field set as digest below: fid, tid and description.
        RequestBody requestBody = new FormEncodingBuilder().add("fid", "" + fid).add("tid", "" + tid).add("description", reason).build();
        try{
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 点评
    public JSONObject digest(int fid,int tid,String description) throws ApiException {
        // Digest action with the same form shape as levelUp but under the digest module.
        String url = this.apiUrl + "m=digest&a=dodigest_v423&cookie=" + this.cookie;
        RequestBody requestBody =  new FormEncodingBuilder().add("fid",""+fid).add("tid",""+tid).add("description",description).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 回帖
    public JSONObject replyOne(int fid,int tid,String message,int isForDigest ) throws ApiException {
        // A top-level reply; isForDigest is sent as text under "isfordigest" and the cookie is
        // repeated in the form.
        String url = this.apiUrl + "m=reply&a=replyone&cookie=" + this.cookie;
        // Order of fields matches the server field names exactly; changing a name here changes
        // what the server receives.
        RequestBody requestBody =  new FormEncodingBuilder().add("fid",""+fid).add("tid",""+tid).add("message",message).add("isfordigest",""+isForDigest).add("cookie",cookie).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //评论文章
    public JSONObject addStopicReply(int fid,int stopicid,String message) throws ApiException{
        // Plain article comment with no toreplyid; addTopicReply covers replies to a specific
        // comment.
        String url = this.apiUrl + "m=stopic&a=stopic_reply_add&cookie=" + this.cookie;
        RequestBody requestBody =  new FormEncodingBuilder().add("fid",""+fid).add("stopicid",""+stopicid).add("message",message).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取帖子点评跟升华信息
    public JSONObject getThreadDown(int fid,int tid) throws ApiException {
        // Reads the digest and promotion info of one thread; tid precedes fid in the query, which
        // does not affect the server's reading of named parameters.
        String url = this.apiUrl + "m=thread&a=getdown&tid=" + tid + "&fid=" + fid + "&cookie=" + this.cookie;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 举报帖子
    public JSONObject reportThread(int fid,int tid,String reason,String typeID) throws ApiException {
        // Report reason and category travel in the form body, not the URL.
        String url = this.apiUrl + "m=thread&a=report&cookie=" + this.cookie;
        // reason is posted as "message" and typeID as "type"; the cookie is also included in the
        // form.
        RequestBody requestBody =  new FormEncodingBuilder().add("fid",""+fid).add("tid",""+tid).add("message",reason).add("cookie",cookie).add("type",typeID).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 帖子收藏
    public JSONObject storeThread(int fid,int tid) throws ApiException {
        // storeThread and unstoreThread post the same fid and tid fields and differ only in the
        // action name.
        String url = this.apiUrl + "m=thread&a=store&cookie=" + this.cookie;
        RequestBody requestBody =  new FormEncodingBuilder().add("fid",""+fid).add("tid",""+tid).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 帖子取消收藏
    public JSONObject unstoreThread(int fid,int tid) throws ApiException {
        // Undoes storeThread with an identical form body.
        String url = this.apiUrl + "m=thread&a=unstore&cookie=" + this.cookie;
        RequestBody requestBody =  new FormEncodingBuilder().add("fid",""+fid).add("tid",""+tid).build();
        try {
            String ret = HttpUtil.request(url,requestBody);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取评论
    public JSONObject getReplyOneList(int fid,int tid,int page,boolean canFeed) throws ApiException {
        // Paged top-level replies of a thread; fid, tid and page all go in the query.
        String url = this.apiUrl + "m=reply&a=replyonelist_v423&fid=" + fid + "&tid=" + tid + "&page=" + page + "&cookie=" + this.cookie;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取文章评论
    public JSONObject getStopicReplyList(int fid,int stopicid,int page,boolean canFeed) throws ApiException {
        // Paged comments of an article, the stopic counterpart of getReplyOneList.
        String url = this.apiUrl + "m=stopic&a=stopic_reply_list&fid=" + fid + "&stopicid=" + stopicid + "&page=" + page + "&cookie=" + this.cookie;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 检测新版本
    public JSONObject checkVersion(String versionCode) throws ApiException {
        // The version string is inserted as given and type=0 is fixed; the server compares it with
        // its latest release.
        String url = this.apiUrl + "m=mobile&a=checkversion&v="+versionCode+"&type=0&cookie=" + this.cookie;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            // Logged only after the request returns, so a failing request leaves no log line.
            AppLog.log("检测新版本："+url);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取最新的消息数量
    public JSONObject getNewMessageCount() throws ApiException {
        // Returns the unread message counts for the cookie's user.
        String url = this.apiUrl + "m=pm&a=newmessage_count&cookie=" + this.cookie;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }


    // 反馈上传图片
    public JSONObject uploadFeedbackPic(String pic) throws ApiException {
        // The picture is sent as text in the "image" field, so callers pass already encoded image
        // data.
        String url = this.apiUrl +"m=feedback&a=upload_pic&cookie="+this.cookie;
        try {
            // The body is built inside the try, so a failure while building it also becomes
            // ApiException.
            RequestBody body = new FormEncodingBuilder().add("image",pic).build();
            String ret = HttpUtil.request(url,body);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 添加反馈信息
    public JSONObject addFeedback(String content,boolean isfromFeedback, String pic,String mob, String osVersion, String screenSize, String clientType) throws ApiException {
        // Feedback text and device details are posted; the isfromFeedback flag is not part of the
        // form.
        String url = this.apiUrl +"m=feedback&a=add&cookie="+this.cookie;
        try {
            // Field mapping: pic goes to "pics", mob to "mobile_type", osVersion to "os_version",
            // clientType to "client_type", and screenSize to the field named next to it.
            RequestBody body = new FormEncodingBuilder().add("cookie",this.cookie).add("content",content).add("pics",pic).add("mobile_type",mob).add("os_version",osVersion).add("creen_size",screenSize).add("client_type",clientType).build();
            String ret = HttpUtil.request(url,body);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    //验证手机是否已注册
    public JSONObject checkTelphone(String telphone) throws ApiException{
        // Asks whether a phone number is already registered; the number travels in the form body.
        String url = this.apiUrl + "m=mobilereg&a=check_telphone&cookie="+this.cookie;
        try{
            // The form is built inline and includes the cookie as a field as well as in the query.
            String ret = HttpUtil.request(url,new FormEncodingBuilder().add("telphone",telphone).add("cookie",this.cookie).build());
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //获得精品帖
    public JSONObject getDigestThreadList(int fid,int tid,int page)throws ApiException{
        try{
            // The URL is assembled inside the request call; fid, tid and page select the page of
            // digest threads.
            String ret = HttpUtil.request(this.apiUrl+"m=thread&a=thread_digest_list_v423&fid="+fid+"&tid="+tid+"&page="+page+"&cookie="+this.cookie,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    //获取评论详情
    public JSONObject getTopicView(String topicid) throws ApiException{
        try{
            // topicid is a String inserted without encoding, so it must already be URL-safe.
            String ret = HttpUtil.request(this.apiUrl+"m=topic&a=topicview&topicid="+topicid+"&cookie="+this.cookie,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    //获取评论回复
    public JSONObject getTopicReplyList(String topicid,int page) throws ApiException{
        try{
            // Paged replies of a topic; unlike most methods the page comes after the cookie, which
            // makes no difference to a named parameter.
            String ret = HttpUtil.request(this.apiUrl+"m=topic&a=topic_replylist_new&topicid="+topicid+"&cookie="+this.cookie+"&page="+page,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException错误" + e.getMessage());
        }
    }

    // 获取版块信息
    public JSONObject getForumInfo(int fid,boolean flag) throws ApiException {
        // Forum details keyed by fid; only the fid and cookie are sent.
        String url = this.apiUrl + "m=thread&a=getforuminfo&fid=" + fid + "&cookie=" + this.cookie;
        try {
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 设置全局推送变化
    public JSONObject changePushRule(int all, int system, int notice) throws ApiException{
        // Global push settings: each int is turned into "on" or "off" before sending.
        String url = this.apiUrl + "m=push&a=changeruleglobal&cookie="+this.cookie;
        try{
            new JSONObject();
            // 0 maps to "off" and any other value to "on", so all=1, system=0, notice=2 posts
            // all=on, system=off, notice=on.
            String ret = HttpUtil.request(url,new FormEncodingBuilder().add("all",all == 0 ?"off":"on").add("system",system == 0 ?"off":"on").add("notice",notice == 0 ?"off":"on").build());
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 关闭所有推送信息
    public JSONObject closeAllForumPush() throws ApiException {
        // Turns off push for every forum at once; the server applies it to the cookie's user.
        String url = this.apiUrl + "m=push&a=closeallforumpush&cookie="+this.cookie;
        try{
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //设置单个版块的全局推送变化
    public JSONObject changeForumPushRule(int all, int andNew, int system,int fid) throws ApiException {
        // Per-forum push settings, with the same 0 to "off" rule as changePushRule.
        String url = this.apiUrl +"m=push&a=changeruleforum&cookie="+this.cookie;
        try{
            // Parameter names differ from field names: andNew is posted as "classic" and system as
            // "notice"; fid is added as text.
            String ret = HttpUtil.request(url,new FormEncodingBuilder().add("all",all == 0? "off" :"on").add("classic",andNew == 0 ?"off":"on").add("notice",system == 0?"off":"on").add("fid",""+fid).build());
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取启动图片
    public JSONObject getStartupPic() throws ApiException{
        // Fetches the startup picture data; no parameters besides the cookie.
        String url = this.apiUrl + "m=mobile&a=get_startup_pic&cookie="+this.cookie;
        try{
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 获取版块用户列表
    public JSONObject getForumUserList(int fid,int page) throws ApiException{
        // Paged list of a forum's users, keyed by fid.
        String url = this.apiUrl + "m=forum&a=forum_user_list&fid="+fid + "&page="+ page + "&cookie="+this.cookie;
        try{
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 上传版块图片
    public JSONObject uploadForumImg(int fid,String imgdata) throws ApiException{
        // fid goes in the query while the image data goes in the form body.
        String url = this.apiUrl + "m=forum&a=upload_forumimg&fid="+fid + "&cookie="+this.cookie;
        try{
            // ""+imgdata turns a null argument into the text "null" rather than failing.
            String ret = HttpUtil.request(url,new FormEncodingBuilder().add("imgdata",""+imgdata).build());
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //稍后点评
    public JSONObject moveThreadFromList(int tid,int fid) throws ApiException{
        // Takes tid before fid, unlike most methods here; both are placed in the query by name, so
        // the order only matters to callers.
        String url  = this.apiUrl + "m=thread&a=movefromlist&fid="+fid + "&tid="+tid + "&cookie="+this.cookie;
        try{
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    // 收藏文章、帖子
    public JSONObject addShare(int fid,int tid,String t,String fromPlate){
        // Never throws: failures are printed and answered with an empty JSONObject.
        String url  = this.apiUrl + "m=thread&a=addshare&cookie="+this.cookie;
        try{
            // tid and fid are converted to text; t and fromPlate are passed through unchanged.
            String ret = HttpUtil.request(url,new FormEncodingBuilder().add("tid",""+tid).add("fid",""+fid).add("t",t).add("fromplate",fromPlate).build());
            return new JSONObject(ret);
        }catch (Exception e){
            e.printStackTrace();
            // An empty object lets the caller treat a failed share like a reply that has no
            // fields.
            return new JSONObject();
        }
    }

    // 取消收藏文章、帖子
    public JSONObject deleteShare(int fid,int tid,String t,String fromPlate){
        // Mirrors addShare with the same four form fields and the same empty-object fallback.
        String url  = this.apiUrl + "m=thread&a=delshare&cookie="+this.cookie;
        try{
            String ret = HttpUtil.request(url, new FormEncodingBuilder().add("tid",""+tid).add("fid",""+fid).add("t",t).add("fromplate",fromPlate).build());
            return new JSONObject(ret);
        }catch (Exception e){
            e.printStackTrace();
            return new JSONObject();
        }
    }

    //获取引导页图片
    public JSONObject getGuideImage() throws ApiException{
        try{
            // Guide images for the card app; the URL is built inline with only the cookie.
            String ret = HttpUtil.request(this.apiUrl+"m=mobile&a=getguideimageforcard&cookie="+this.cookie,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e) {
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    /**
     * The isNew argument is sent as the page number, while the isnew parameter itself is fixed at
     * 2.
     */
    public JSONObject getMessageList(int isNew) throws ApiException{
        String url;
        try{
            // For example isNew=3 produces "m=pm&a=message_list&isnew=2&page=3&cookie=<cookie>".
            url = this.apiUrl + "m=pm&a=message_list&isnew=2&page="+isNew+"&cookie="+cookie;
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    public JSONObject getNewMessageList() throws ApiException{
        String url;
        try{
            // Fetches the new-style message list; isnew is fixed at 2 and there is no paging.
            url = this.apiUrl + "m=pm&a=message_list_new&isnew=2&cookie=" + cookie;
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //获取最新的私信回复
    public JSONObject getPmReplies(int isNew) throws ApiException{
        String url;
        try{
            // As in getMessageList, the isNew argument becomes the page value and isnew stays 2.
            url = this.apiUrl + "m=pm&a=replys&isnew=2&page="+isNew+"&cookie="+cookie;
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //清除私信回复提示
    public void updateSingleNewReply(int toFromUid){
        String url;
        try{
            // Fire-and-forget: the reply is discarded and errors are only printed, so the caller
            // cannot tell whether the flag was cleared.
            url = this.apiUrl + "m=pm&a=updatesinglenewreply&cookie="+cookie;
            // The id is posted as text under "cid".
            HttpUtil.request(url,new FormEncodingBuilder().add("cid", String.valueOf(toFromUid)).build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //删除私信
    public JSONObject deletePm(String pmid,String fromUid){
        // Starts as null and is only assigned after a successful parse, so null signals any
        // failure.
        String url;
        JSONObject ret = null;
        try{
            url = this.apiUrl + "m=pm&a=delpm&cookie="+cookie;
            // Both ids are posted as given; a null id is passed straight to the form builder.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("pmid",pmid).add("fromuid",fromUid).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Callers must null-check the result; this method never throws.
        return ret;
    }

    //获取私信的人
    public JSONObject getPmUserList(int isNew) throws ApiException{
        String url;
        try{
            // isNew is again used as the page number; there is no isnew parameter on this action.
            url = this.apiUrl + "m=pm&a=pmuserlist&page="+isNew+"&cookie="+cookie;
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //上传私信图片
    public JSONObject sendImagePm(int toUid,String image){
        String url;
        JSONObject ret = null;
        try{
            // The image is posted as text alongside the recipient id converted with
            // String.valueOf.
            url = this.apiUrl + "m=pm&a=sendimg&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("touid", String.valueOf(toUid)).add("image", image).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Null means the send or parse failed; the exception was only printed.
        return ret;
    }

    //上传头像
    public JSONObject uploadAvatar(String avatar){
        String url;
        JSONObject ret = null;
        try{
            // Avatar upload under the user module, separate from the avatar handling inside
            // updateProfile.
            url = this.apiUrl + "m=user&a=uploadavatar&cookie="+cookie;
            // The avatar is sent as given, so callers encode it first; the cookie is also included
            // as a form field.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("avatar", avatar).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //上传二维码
    public JSONObject uploadQrcode(String images,String tempId){
        String url;
        JSONObject ret = null;
        try{
            // tempId and the image data are posted together; the result is null on any failure.
            url = this.apiUrl + "m=card&a=uploadqrcode&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("qrcodeimg", images).add("tempid", tempId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //查看认证情况
    public JSONObject getVerifyInfoStatus() throws ApiException{
        String url;
        try{
            // Verification status for the cookie's user; every failure becomes ApiException.
            url = this.apiUrl + "m=card&a=get_verifyinfo_status&cookie="+cookie;
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //添加名片信息
    public JSONObject addCardInfo(Map<String, Object> map){
        String url;
        JSONObject ret = null;
        try{
            // Adding card info is a form post; the map supplies every field.
            url = this.apiUrl + "m=card&a=doadd_cardinfo&cookie="+cookie;
            // The map must contain all 14 keys used here, each with a non-null value; a missing
            // key throws NullPointerException inside the try, and the method returns null.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("avatar", map.get("avatar").toString()).add("showname", map.get("showname").toString()).add("description", map.get("description").toString()).add("telphone", map.get("telphone").toString()).add("qqnumber", map.get("qqnumber").toString()).add("wechat", map.get("wechat").toString()).add("urlname", map.get("urlname").toString()).add("cardurl", map.get("cardurl").toString()).add("companyname", map.get("companyname").toString()).add("position", map.get("position").toString()).add("province", map.get("province").toString()).add("provincestr", map.get("provincestr").toString()).add("qrcode", map.get("qrcode").toString()).add("rid", map.get("rid").toString()).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改名片信息
    public JSONObject updateCardInfo(Map<String, Object> map){
        String url;
        JSONObject ret = null;
        try{
            // Updating uses the doupdate action with the same fields as addCardInfo.
            url = this.apiUrl + "m=card&a=doupdate&cookie="+cookie;
            // Needs the 14 keys of addCardInfo plus "infoid", which selects the record to update.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("avatar", map.get("avatar").toString()).add("showname", map.get("showname").toString()).add("description", map.get("description").toString()).add("telphone", map.get("telphone").toString()).add("qqnumber", map.get("qqnumber").toString()).add("wechat", map.get("wechat").toString()).add("urlname", map.get("urlname").toString()).add("cardurl", map.get("cardurl").toString()).add("companyname", map.get("companyname").toString()).add("position", map.get("position").toString()).add("province", map.get("province").toString()).add("provincestr", map.get("provincestr").toString()).add("qrcode", map.get("qrcode").toString()).add("rid", map.get("rid").toString()).add("infoid",map.get("infoid").toString()).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取帖子列表
    public JSONObject getThreadList(int page){
        String url;
        JSONObject ret;
        try{
            // Paged thread list; on failure the method returns an empty object rather than null.
            url = this.apiUrl + "m=thread&a=threadlist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            // Replacing ret in the catch means callers always get a JSONObject from this method,
            // never null.
            ret = new JSONObject();
        }
        return ret;
    }

    //获取名片信息
    public JSONObject getCardInfo(String infoid){
        String url;
        JSONObject ret;
        try{
            // infoid goes into the query as given and must already be URL-safe.
            url = this.apiUrl + "m=card&a=getcardinfo&infoid="+infoid+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取名片模板列表
    public JSONObject getCardTemplates(){
        String url;
        JSONObject ret;
        try{
            // The templist action; getCardTemplateList calls the separate cardtemplist action.
            url = this.apiUrl + "m=card&a=templist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取我的名片列表
    public JSONObject getMyCardList(){
        String url;
        JSONObject ret;
        try{
            // Calls the mycardlistnew action; failure yields an empty object.
            url = this.apiUrl + "m=card&a=mycardlistnew&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //添加名片
    public JSONObject addCard(String tempId,String coverImg,String infoId,String bgImgUseType){
        String url;
        JSONObject ret;
        try{
            // Card creation posts the template, cover image, info id and background mode.
            url = this.apiUrl + "m=card&a=addcard_new&cookie="+cookie;
            // bgImgUseType is posted as "bgimg_usetype"; all values are passed as given.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("tempid", tempId).add("coverimg", coverImg).add("infoid", infoId).add("bgimg_usetype",bgImgUseType).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //修改名片模板
    public JSONObject updateCardTemplate(String cardId,String tempId,String coverImg,String infoId,String bgImgUseType){
        String url;
        JSONObject ret;
        try{
            // Same fields as addCard plus cardId, sent to the updatetemp action.
            url = this.apiUrl + "m=card&a=updatetemp&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("cardid",cardId).add("tempid", tempId).add("coverimg", coverImg).add("infoid", infoId).add("bgimg_usetype",bgImgUseType).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //设置默认名片
    public JSONObject setDefaultCard(String cardId){
        String url;
        JSONObject ret;
        try{
            // cardId goes in the query; a GET-style call with no body.
            url = this.apiUrl + "m=card&a=setdefault&cardid="+cardId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取最后更新时间
    public JSONObject getLastUpdateTime(){
        String url;
        JSONObject ret;
        try{
            // Returns the server's last-update time for the user's cards; failure yields an empty
            // object.
            url = this.apiUrl + "m=card&a=getlastuptime&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取vip价格列表
    public JSONObject getPayList(){
        String url;
        JSONObject ret;
        try{
            // VIP price list from the cardvip module.
            url = this.apiUrl + "m=cardvip&a=getpaylist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //钱包升级
    public JSONObject readyForPay(String payType){
        String url;
        JSONObject ret;
        try{
            // The payType string is posted under "paytype"; the cardvip readyforpay action is
            // separate from the recharge one used by createRechargeOrder.
            url = this.apiUrl + "m=cardvip&a=readyforpay&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("paytype",payType).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //钱包升级接口(返回结果)
    public JSONObject getPayResult(String paymentNo){
        String url;
        JSONObject ret;
        try{
            // Polls the result of a payment by its payment number, posted as "paymentno".
            url = this.apiUrl + "m=cardvip&a=getpayresult&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("paymentno",paymentNo).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取名片统计信息
    public  JSONObject getCardStatistics(String countDate){
        String url;
        JSONObject ret;
        try{
            // countDate is inserted without encoding; callers pass it in the format the server
            // expects.
            url = this.apiUrl + "m=card&a=get_card_statistics&countdate="+countDate+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取个人信息列表
    public JSONObject getMyInfoList(String status){
        String url;
        JSONObject ret;
        try{
            // status is a raw query value filtering the info list.
            url = this.apiUrl + "m=card&a=myinfolist&status="+status+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取当前统计信息
    public JSONObject getStatisticsRank(){
        String url;
        JSONObject ret;
        try{
            // Current statistics ranking; failure yields an empty object.
            url = this.apiUrl + "m=card&a=statisticsrank&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取名片模板列表
    public JSONObject getCardTemplateList(){
        String url;
        JSONObject ret;
        try{
            // The cardtemplist action, distinct from the templist action used by getCardTemplates.
            url = this.apiUrl + "m=card&a=cardtemplist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取团队首页
    public JSONObject getTeamIndex(){
        String url;
        JSONObject ret;
        try{
            // Team home data for the cookie's user.
            url = this.apiUrl + "m=team&a=index&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //检测是否有邀请码
    public JSONObject checkInviteCode(String code){
        String url;
        JSONObject ret;
        try{
            // The code goes into the query unencoded; an empty object is returned if anything
            // fails.
            url = this.apiUrl + "m=team&a=checkinvitecode&code="+code+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //申请邀请码
    public JSONObject applyInviteCode(String name,String telphone,String wechat){
        String url;
        JSONObject ret;
        try{
            // Name, phone and wechat id are posted as form fields, so they need no URL encoding.
            url = this.apiUrl + "m=team&a=applyinvitecode&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("name",name).add("telphone",telphone).add("wechat",wechat).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //我的团队列表(新)
    public JSONObject getMyTeamList(int page){
        String url;
        JSONObject ret;
        try{
            // Paged list of the user's teams.
            url = this.apiUrl + "m=team&a=getmyteamlist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //团队邀请回调(通过)
    public JSONObject passToInvite(String inviteId){
        String url;
        JSONObject ret;
        try{
            // Accepts an invitation identified by inviteId; ignoreToInvite below is its
            // counterpart.
            url = this.apiUrl + "m=team&a=passtoinvite&inviteid="+inviteId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //团队邀请回调(忽略)
    public JSONObject ignoreToInvite(String inviteId){
        String url;
        JSONObject ret;
        try{
            // Same parameters as passToInvite with the ignore action.
            url = this.apiUrl + "m=team&a=ignoretoinvite&inviteid="+inviteId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //创建或保存团队
    public JSONObject buildTeam(String name,String description,String taglist,String canadd,String cansee,String provinceid,String cityid,String areaid,String inviteCode){
        String url;
        JSONObject ret = null;
        try{
            // Team creation posts all settings in the form; the result is null, not empty, on
            // failure.
            url = this.apiUrl + "m=team&a=buildteam&cookie="+cookie;
            // All values are strings passed through unchanged, including canadd and cansee;
            // inviteCode is posted as "invitecode".
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("name",name).add("description",description).add("taglist",taglist).add("canadd",canadd).add("cansee",cansee).add("provinceid",provinceid).add("cityid",cityid).add("areaid",areaid).add("invitecode",inviteCode).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改团队信息
    public JSONObject updateTeamInfo(String name,String description,String taglist,String canadd,String cansee,String provinceid,String cityid,String areaid,String teamId){
        String url;
        JSONObject ret = null;
        try{
            // Same fields as buildTeam except the invite code is replaced by teamid.
            url = this.apiUrl + "m=team&a=updateteaminfo&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("name",name).add("description",description).add("taglist",taglist).add("canadd",canadd).add("cansee",cansee).add("provinceid",provinceid).add("cityid",cityid).add("areaid",areaid).add("teamid",teamId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改团队状态信息
    public JSONObject updateTeamStatus(String name,String description,String taglist,String canadd,String cansee,String provinceid,String cityid,String areaid,String statusId){
        String url;
        JSONObject ret = null;
        try{
            // Status updates post the same team fields as updateTeamInfo, addressed by statusId.
            url = this.apiUrl + "m=team&a=update_teamstatus_info&cookie="+cookie;
            // teamid is fixed to "0" in this form; the target is given by statusid.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("name",name).add("description",description).add("taglist",taglist).add("canadd",canadd).add("cansee",cansee).add("provinceid",provinceid).add("cityid",cityid).add("areaid",areaid).add("statusid",statusId).add("teamid","0").build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取推荐团队列表
    public JSONObject getTeamList(int page){
        String url;
        JSONObject ret;
        try{
            // Paged recommended teams; failure yields an empty object.
            url = this.apiUrl + "m=team&a=teamlist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //搜索推荐团队列表
    public JSONObject searchTeam(String keyword,int page){
        String url;
        JSONObject ret;
        try{
            // The keyword is percent-encoded with Uri.encode, while page and cookie are appended
            // as they are.
            url = this.apiUrl + "m=team&a=searchteam&keyword="+Uri.encode(keyword)+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //搜索团队成员
    public JSONObject searchTeamUser(String keyword,int page,String teamId){
        String url;
        JSONObject ret;
        try{
            // Keyword is encoded as in searchTeam; teamId limits the search to one team and is
            // inserted unencoded.
            url = this.apiUrl + "m=team&a=searchuser&keyword="+Uri.encode(keyword)+"&page="+page+"&teamid="+teamId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取团队广告列表
    public JSONObject getAdvList(){
        String url;
        JSONObject ret;
        try{
            // Team advertisement list; failure yields an empty object.
            url = this.apiUrl + "m=team&a=getadvlist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //获取我邀请的成员
    public JSONObject getMyInvitedList(int page){
        String url;
        JSONObject ret;
        try{
            // Paged list of members the user invited.
            url = this.apiUrl + "m=team&a=myinvitedlist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //修改成员备注
    public JSONObject updateTeamName(String name,String tuid,String uid,String teamId){
        String url;
        JSONObject ret = null;
        try{
            // Sets a member's display name; tuid, uid and teamId identify the member and team.
            url = this.apiUrl + "m=team&a=updatename&cookie="+cookie;
            // All four values are posted as given together with the cookie.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("name", name).add("tuid", tuid).add("uid", uid).add("teamid", teamId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取团队人员列表
    public JSONObject getTeamUserList(String teamId,int page){
        String url;
        JSONObject ret;
        try{
            // Paged member list of one team.
            url = this.apiUrl + "m=team&a=teamuserlist&teamid="+teamId+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //撤回团队邀请
    public JSONObject backToInvite(String teamId,String inviteId){
        String url;
        JSONObject ret = null;
        try{
            // Withdraws an invitation; both ids are in the query and the result is null on
            // failure.
            url = this.apiUrl + "m=team&a=backtoinvite&inviteid="+inviteId+"&teamid="+teamId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Member statistics for a team on a given date, paged; from here on most team calls return
     * null on failure.
     */
    public JSONObject getUserStatistics(String teamId,int page,String countDate){
        String url;
        JSONObject ret = null;
        try{
            // countDate, page and teamId are inserted unencoded in that order.
            url = this.apiUrl + "m=team&a=getuser_statistics&countdate="+countDate+"&page="+page+"&teamid="+teamId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取单个成员的统计信息
    public JSONObject getOneStatistics(String teamId,String uid,String countDate){
        String url;
        JSONObject ret = null;
        try{
            // Statistics for one member, addressed by teamId and uid on countDate.
            url = this.apiUrl + "m=team&a=getonestatistics&countdate="+countDate+"&teamid="+teamId+"&uid="+uid+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //搜索成员统计信息
    public JSONObject searchUserStatistics(String keyword,String teamId,int page,String countDate){
        String url;
        JSONObject ret = null;
        try{
            // Like getUserStatistics but filtered by a keyword, which alone is percent-encoded.
            url = this.apiUrl + "m=team&a=searchuser_statistics&teamid="+teamId+"&keyword="+Uri.encode(keyword)+"&page="+page+"&countdate="+countDate+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改通知
    public JSONObject editNotices(String teamId,String notices){
        String url;
        JSONObject ret = null;
        try{
            // The notice text is posted in the form body, so it needs no URL encoding.
            url = this.apiUrl + "m=team&a=editnotices&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("teamid",teamId).add("notices",notices).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取团队基本信息
    public JSONObject getTeamBasicInfo(String teamId){
        String url;
        JSONObject ret = null;
        try{
            // Basic team data keyed by teamId.
            url = this.apiUrl + "m=team&a=teambasicinfo&teamid="+teamId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //删除团队数据
    public JSONObject deleteThread(String teamId,String tid,String oId){
        String url;
        JSONObject ret = null;
        try{
            // The oId argument is sent as "obid" next to the team and thread ids.
            url = this.apiUrl + "m=team&a=delthread&teamid="+teamId+"&tid="+tid+"&obid="+oId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取团队最新动态(New)
    public JSONObject getTeamFeedList(String teamId,int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged team feed; isnew is fixed at 2 in the query.
            url = this.apiUrl + "m=team&a=getfeedlist&isnew=2&teamid="+teamId+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取是否存在新的动态
    public JSONObject getNewFeedCount(String teamId,int lastFeedCount){
        String url;
        JSONObject ret = null;
        try{
            // lastFeedCount carries the count the caller last saw, so the server can report
            // whether newer entries exist.
            url = this.apiUrl + "m=team&a=getnewfeedcount&teamid="+teamId+"&lastfeedcount="+lastFeedCount+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //离开团队
    public JSONObject quitTeam(String teamId){
        String url;
        JSONObject ret = null;
        try{
            // Leaves the team given by teamId; null on failure.
            url = this.apiUrl + "m=team&a=quitteam&teamid="+teamId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //从团队中删除某人
    public JSONObject deleteTeamUser(String teamId,String tuid,String uid){
        String url;
        JSONObject ret = null;
        try{
            // Removes a member; tuid, uid and teamId all go in the query.
            url = this.apiUrl + "m=team&a=delteamuser&tuid="+tuid+"&uid="+uid+"&teamid="+teamId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //申请加入团队
    public JSONObject applyJoinTeam(String teamId){
        String url;
        JSONObject ret = null;
        try{
            // Sends a join request for teamId.
            url = this.apiUrl + "m=team&a=applyjointeam&teamid="+teamId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //删除团队课程
    public JSONObject deleteTopic(String teamId,String topicId){
        String url;
        JSONObject ret = null;
        try{
            // Deletes a team topic; note the topic module rather than team.
            url = this.apiUrl + "m=topic&a=deltopic&teamid="+teamId+"&topicid="+topicId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取团队消息详情
    public JSONObject getMessageView(String messageId){
        String url;
        JSONObject ret = null;
        try{
            // Reads one team message by messageId.
            url = this.apiUrl + "m=topic&a=messageview&messageid="+messageId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取团队消息回复列表
    public JSONObject getMessageReplyList(String messageId,int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged replies to a team message.
            url = this.apiUrl + "m=topic&a=message_reply_list&page="+page+"&messageid="+messageId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //回复团队消息
    public JSONObject replyMessageOne(String messageId, String message,String toReplyId){
        String url;
        JSONObject ret = null;
        try{
            // Replies to a team message; toReplyId names the reply being answered.
            url = this.apiUrl + "m=topic&a=message_replyone&cookie="+cookie;
            // The message text travels in the form body, so it is not limited by URL encoding.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("messageid",messageId).add("message",message).add("toreplyid",toReplyId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //删除团队消息
    public JSONObject deleteMessage(String teamId,String messageId){
        String url;
        JSONObject ret = null;
        try{
            // Deletes a message within a team; both ids are in the query.
            url = this.apiUrl + "m=topic&a=delmessage&teamid="+teamId+"&messageid="+messageId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //发送课程消息给团队
    public JSONObject sendTopic(String teamId, String title, String message, String classId){
        String url;
        JSONObject ret = null;
        try{
            // Sends a course topic to a team; title and message go in the form together with
            // classid.
            url = this.apiUrl + "m=topic&a=sendtopic&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("teamid",teamId).add("title",title).add("message",message).add("classid",classId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改团队课程
    public JSONObject updateTopic(String topicId, String title, String message){
        String url;
        JSONObject ret = null;
        try{
            // Edits a topic's title and message, addressed by topicId.
            url = this.apiUrl + "m=topic&a=updatetopic&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("topicid",topicId).add("title",title).add("message",message).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //回复团队课程
    public JSONObject topicReplyOne(String topicId, String message,String classId){
        String url;
        JSONObject ret = null;
        try{
            // Posts to topic_replyone_new with the topic, message and class id.
            url = this.apiUrl + "m=topic&a=topic_replyone_new&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("topicid",topicId).add("message",message).add("classid",classId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //发送团队消息
    public JSONObject sendMessage(String teamId, String message){
        String url;
        JSONObject ret = null;
        try{
            // Posts a plain team message; unlike sendTopic there is no title or class id.
            url = this.apiUrl + "m=topic&a=sendmessage&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("message",message).add("teamid",teamId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改团队消息
    public JSONObject updateMessage(String message, String messageId){
        String url;
        JSONObject ret = null;
        try{
            // Edits the text of an existing message addressed by messageId.
            url = this.apiUrl + "m=topic&a=updatemessage&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("message",message).add("messageid",messageId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取我的转发列表
    public JSONObject getMyForwardList(int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged list of the user's own forwards, under the my module.
            url = this.apiUrl + "m=my&a=getmyforwardlist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取转发列表
    public JSONObject getForwardList(String teamId, String threadId, String obid, int type, int page){
        String url;
        JSONObject ret = null;
        try{
            // threadId is sent as "tid"; type and page are ints converted by concatenation.
            url = this.apiUrl + "m=team&a=getforwardlist&teamid="+teamId+"&obid="+obid+"&tid="+threadId+"&type="+type+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取消息阅读列表
    public JSONObject getReadList(String messageId, int type, int page){
        String url;
        JSONObject ret = null;
        try{
            // Read list of a message, split by the int type parameter and paged.
            url = this.apiUrl + "m=topic&a=getreadlist&messageid="+messageId+"&type="+type+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取课程列表
    public JSONObject getCourseClassListByType(int classType, int page){
        String url;
        JSONObject ret = null;
        try{
            // Class list filtered by type; getCourseClassList below instead lists classes of one
            // course.
            url = this.apiUrl + "m=team&a=classlist&type="+classType+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
         }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //分享文章、帖子到团队圈子
    public JSONObject shareThreadToTeam(String teamId, String description, String threadList){
        String url;
        JSONObject ret = null;
        try{
            // threadList is posted as given, so the caller chooses its serialized form.
            url = this.apiUrl + "m=team&a=sharethreadtoteam&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("teamid",teamId).add("description",description).add("threadlist",threadList).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //通过团队人员申请
    public JSONObject passToApply(String applyId){
        String url;
        JSONObject ret = null;
        try{
            // Approves a join request by applyId; ignoreToApply is its counterpart.
            url = this.apiUrl + "m=team&a=passtoapply&applyid="+applyId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //忽略团队人员申请
    public JSONObject ignoreToApply(String applyId){
        String url;
        JSONObject ret = null;
        try{
            // Same parameter as passToApply with the ignore action.
            url = this.apiUrl + "m=team&a=ignoretoapply&applyid="+applyId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //标记新消息状态为已阅读
    public JSONObject readMessage(String messageId){
        String url;
        JSONObject ret = null;
        try{
            // Marks one team message as read; the result is returned, unlike markMessageRead,
            // which discards it.
            url = this.apiUrl + "m=topic&a=readmessage&messageid="+messageId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //通过手机号邀请加入团队
    public JSONObject inviteUserJoin(String teamId,String telphone){
        String url;
        JSONObject ret = null;
        try{
            // The phone number goes into the query unencoded next to teamId.
            url = this.apiUrl + "m=team&a=inviteuserjoin&teamid="+teamId+"&telphone="+telphone+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取邀请的名片信息
    public JSONObject getInvitedInfo(){
        String url;
        JSONObject ret = null;
        try{
            // Card info of the user who invited the current user; no parameters besides the
            // cookie.
            url = this.apiUrl + "m=team&a=getinvitedinfo&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //上传课程封面图片
    public JSONObject uploadTopicImg(String teamd, String coverImg){
        String url;
        JSONObject ret = null;
        try{
            // Uploads a topic cover image; the teamd argument is posted as "teamid".
            url = this.apiUrl + "m=topic&a=upload_topicimg&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("teamid",teamd).add("coverimg",coverImg).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取当前课程团队评论列表
    public JSONObject getCommentList(String replyId, int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged comments under one reply.
            url = this.apiUrl + "m=topic&a=get_comment_list&replyid="+replyId+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;

    }

    //回复课程团队评论
    public JSONObject topicReplyTwo(String toUid, String replyId, String message){
        String url;
        JSONObject ret = null;
        try{
            // Replies to a course comment via topic_replytwo.
            url = this.apiUrl + "m=topic&a=topic_replytwo&cookie="+cookie;
            // toUid is posted as "toreplyid" and replyId as "parentid"; the message goes in the
            // body.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("toreplyid",toUid).add("parentid",replyId).add("message",message).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //上传痕迹图片
    public JSONObject uploadRecordImg(String teamd, String coverImg){
        String url;
        JSONObject ret = null;
        try{
            // Same form as uploadTopicImg but to the team module's record image action.
            url = this.apiUrl + "m=team&a=upload_recordimg&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("teamid",teamd).add("coverimg",coverImg).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //添加痕迹
    public JSONObject addRecord(String teamId,String message,String imgList,String time){
        String url;
        JSONObject ret = null;
        try{
            // imgList and time are posted as given, so the caller picks their format.
            url = this.apiUrl + "m=team&a=addrecord&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("teamid",teamId).add("message",message).add("imglist",imgList).add("time",time).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取个人痕迹详情
    public JSONObject getRecordView(String recordId){
        String url;
        JSONObject ret = null;
        try{
            // Reads one record by recordId.
            url = this.apiUrl + "m=team&a=recordview&recordid="+recordId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取痕迹评论列表
    public JSONObject getReplyList(String objectId,String objectType,int page){
        String url;
        JSONObject ret = null;
        try{
            // objectType picks what kind of object objectId refers to; both go into the query
            // unencoded.
            url = this.apiUrl + "m=team&a=get_reply_list&objectid="+objectId+"&objecttype="+objectType+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //痕迹回复
    public JSONObject replyObject(String objectId,String objectType,String message,String toReplyId){
        String url;
        JSONObject ret = null;
        try{
            // Posts a reply to an object of the given type; toReplyId names the reply being
            // answered.
            url = this.apiUrl + "m=team&a=reply_object&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("objectid",objectId).add("objecttype",objectType).add("message",message).add("toreplyid",toReplyId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改痕迹
    public JSONObject updateRecord(String recordId,String message,String imgList,String time){
        String url;
        JSONObject ret = null;
        try{
            // Same fields as addRecord, with recordId instead of teamId to address the existing
            // record.
            url = this.apiUrl + "m=team&a=updaterecord&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("recordid",recordId).add("message",message).add("imglist",imgList).add("time",time).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取分享的文章、帖子详情
    public JSONObject getSharedThreadView(String threadId){
        String url;
        JSONObject ret = null;
        try{
            // threadId is sent under "transpondid", the forward's id.
            url = this.apiUrl + "m=team&a=sharethread_view&transpondid="+threadId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取名片排行榜详情
    public JSONObject getCardRankView(String rankId){
        String url;
        JSONObject ret = null;
        try{
            // Reads one card ranking entry by rankId.
            url = this.apiUrl + "m=team&a=cardrank_view&rankid="+rankId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取分享的团队课程详情
    public JSONObject getShareClassView(String teamId,String classId){
        String url;
        JSONObject ret = null;
        try{
            // Shared class view, addressed by team and class id.
            url = this.apiUrl + "m=team&a=shareclass_view&teamid="+teamId+"&classid="+classId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //根据课程获取课程评论列表
    public JSONObject getLessonTopicList(String teamId,String lessonId,int page){
        String url;
        JSONObject ret = null;
        try{
            // lessonId is sent as "classid"; results are paged.
            url = this.apiUrl + "m=team&a=get_lesson_topiclist&teamid="+teamId+"&classid="+lessonId+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //根据年份获取团队痕迹
    public JSONObject getRecordListByYear(String teamId,String getTime,int page){
        String url;
        JSONObject ret = null;
        try{
            // getTime is the year value, inserted unencoded; the month variant below differs only
            // in the action name.
            url = this.apiUrl + "m=team&a=get_recordlist_year&teamid="+teamId+"&gettime="+getTime+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //根据月份获取团队痕迹
    public JSONObject getRecordListByMonth(String teamId,String getTime,int page){
        String url;
        JSONObject ret = null;
        try{
            // Same as getRecordListByYear but getTime is read as a month by the server's
            // get_recordlist_month action.
            url = this.apiUrl + "m=team&a=get_recordlist_month&teamid="+teamId+"&gettime="+getTime+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取全部痕迹
    public JSONObject getRecordListAll(String teamId,int page){
        String url;
        JSONObject ret = null;
        try{
            // All records of a team, paged, with no time filter.
            url = this.apiUrl + "m=team&a=get_recordlist_all&teamid="+teamId+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //删除痕迹
    public JSONObject deleteRecord(String teamId,String recordId){
        String url;
        JSONObject ret = null;
        try{
            // Deletes a record within a team; null on failure.
            url = this.apiUrl + "m=team&a=delrecord&teamid="+teamId+"&recordid="+recordId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //课程评论举报
    public JSONObject reportTopicReply(String replyId,String message,String type){
        String url;
        JSONObject ret = null;
        try{
            // Reports a course comment; the reason and category are posted as "message" and
            // "type".
            url = this.apiUrl + "m=topic&a=report_topicreply&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("replyid",replyId).add("message",message).add("type",type).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //痕迹评论举报
    public JSONObject reportObjectReply(String replyId,String message,String type){
        String url;
        JSONObject ret = null;
        try{
            // Same report form as reportTopicReply, sent to the team module's object reply action.
            url = this.apiUrl + "m=team&a=report_object_reply&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("replyid",replyId).add("message",message).add("type",type).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //删除课程评论回复
    public JSONObject deleteTopicReply(String replyId){
        String url;
        JSONObject ret = null;
        try{
            // Deletes a course comment reply by replyId.
            url = this.apiUrl + "m=topic&a=del_topicreply&replyid="+replyId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //删除痕迹评论回复
    public JSONObject deleteObjectReply(String replyId){
        String url;
        JSONObject ret = null;
        try{
            // Deletes an object reply; the team-module counterpart of deleteTopicReply.
            url = this.apiUrl + "m=team&a=del_object_reply&replyid="+replyId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取早安信息
    public JSONObject getMorningInfo(){
        String url;
        JSONObject ret = null;
        try{
            // Morning info for the cookie's user; null on failure.
            url = this.apiUrl + "m=morning&a=get_morning_info&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取全部早安海报列表
    public JSONObject getMorningImgList(int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged morning poster images.
            url = this.apiUrl + "m=morning&a=get_morning_imglist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //添加活动
    public JSONObject addActivity(Map<String, String> data, String image){
        String url;
        JSONObject ret = null;
        try{
            // Creates an activity; every field except the cover image comes from the map.
            url = this.apiUrl + "m=activity&a=add_activity&cookie="+cookie;
            // The map is read for name, place, contacts, telphone, description, time, imgid and
            // usetype; a missing key passes null to the form builder, and any resulting exception
            // makes the method return null.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("name",data.get("name")).add("place",data.get("place")).add("contacts",data.get("contacts")).add("telphone",data.get("telphone")).add("description",data.get("description")).add("time",data.get("time")).add("imgid",data.get("imgid")).add("usetype",data.get("usetype")).add("coverimg",image).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取钱包使用详情列表接口
    public JSONObject getDetailsList(int categoryId,int page){
        String url;
        JSONObject ret = null;
        try{
            // categoryId is sent as "usetype" to filter the wallet details.
            url = this.apiUrl + "m=useraccount&a=get_details_list&usetype="+categoryId+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //钱包余额接口
    public JSONObject getAccountInfo(){
        String url;
        JSONObject ret = null;
        try{
            // The wallet balance is read from the card module, not useraccount.
            url = this.apiUrl + "m=card&a=getmy_accountinfo&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //活动列表接口
    public JSONObject getMyActivityList(int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged list of the user's activities.
            url = this.apiUrl + "m=activity&a=get_my_activitylist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取早安卡片列表
    public JSONObject getMyPosterList(int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged morning posters of the user; the newyear module has an action of the same name
            // used by getMyNewYearPosterList.
            url = this.apiUrl + "m=morning&a=get_myposter_list&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //保存海报信息接口
    public JSONObject addPoster(String categoryId,String coverImg,String bgImg){
        String url;
        JSONObject ret = null;
        try{
            // Saves a morning poster; categoryId is posted as "usetype".
            url = this.apiUrl + "m=morning&a=addposter&cookie="+cookie;
            // Cover and background images are posted as given next to the cookie.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("usetype",categoryId).add("coverimg",coverImg).add("bgimg",bgImg).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取我的任务列表接口
    public JSONObject getMyTaskList(int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged task list of the user.
            url = this.apiUrl + "m=task&a=get_my_tasklist&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取我的勋章信息接口
    public JSONObject getMyMedalInfo(){
        String url;
        JSONObject ret = null;
        try{
            // Medal info of the current user.
            url = this.apiUrl + "m=medal&a=get_my_medalinfo&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取勋章信息列表接口
    public JSONObject getMedalInfoList(){
        String url;
        JSONObject ret = null;
        try{
            // Full medal list, not limited to the user's own medals.
            url = this.apiUrl + "m=medal&a=get_medalinfo_list&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;

    }

    //标记消息为已读
    public void markMessageRead(String messageId){
        // Fire-and-forget: the reply is ignored and errors are only printed.
        String url;
        try{
            url = this.apiUrl + "m=usermessage&a=read_message&messageid="+messageId+"&cookie="+cookie;
            // Called for its side effect alone; no JSON parsing takes place.
            HttpUtil.request(url,(JSONObject) null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //获取早安卡片分类列表接口
    public JSONObject getCateList(){
        String url;
        JSONObject ret = null;
        try{
            // Morning card categories; null on failure.
            url = this.apiUrl + "m=morning&a=get_catelist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //修改用户信息接口
    public JSONObject updateUserInfo(String username, String telphone, int cateId, String qrcodeImg){
        String url;
        JSONObject ret = null;
        try{
            // Updates the morning card profile; cateId is converted with String.valueOf.
            url = this.apiUrl + "m=morning&a=update_userinfo&cookie="+cookie;
            // username, telphone and the QR code image are posted as given; qrcodeImg goes under
            // "qrcode".
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("username",username).add("telphone",telphone).add("cateid",String.valueOf(cateId)).add("qrcode",qrcodeImg).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //购买卡片
    public JSONObject buyCard(String useType){
        String url;
        JSONObject ret = null;
        try{
            // useType goes in the query unencoded; null on failure.
            url = this.apiUrl + "m=card&a=buy_card&usetype="+useType+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //开通/更换名片信息
    public JSONObject changeCardInfo(String cardId,String infoId){
        String url;
        JSONObject ret = null;
        try{
            // Opens or switches card info by posting the card and info ids.
            url = this.apiUrl + "m=card&a=change_cardinfo&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("cardid",cardId).add("infoid",infoId).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //购买名片
    public JSONObject buyCardInfo(String useType){
        String url;
        JSONObject ret = null;
        try{
            // Same shape as buyCard with the buy_card_info action.
            url = this.apiUrl + "m=card&a=buy_card_info&usetype="+useType+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取用户个人中心信息接口
    public JSONObject  getPersonalCenter(String uid){
        String url;
        JSONObject ret = null;
        try{
            // Another user's personal centre, keyed by uid in the ta module.
            url = this.apiUrl + "m=ta&a=personal_center&uid="+uid+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取他人的转发列表
    public JSONObject  getUserForwardList(String uid,int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged forwards of another user.
            url = this.apiUrl + "m=ta&a=get_user_forwardlist&uid="+uid+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取他人的团队列表
    public JSONObject  getUserTeamList(String uid,int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged teams of another user.
            url = this.apiUrl + "m=ta&a=get_user_teamlist&uid="+uid+"&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }


    //获取可购买课程列表接口
    public JSONObject  getCoursesList(){
        String url;
        JSONObject ret = null;
        try{
            // Purchasable courses; no parameters besides the cookie.
            url = this.apiUrl + "m=courses&a=get_courses_list&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取课程对应的课时列表接口
    public JSONObject  getCourseClassList(int coursesId){
        String url;
        JSONObject ret = null;
        try{
            // Classes of one course; coursesId is an int appended directly.
            url = this.apiUrl + "m=courses&a=get_class_list&coursesid="+coursesId+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //购买课程接口
    public JSONObject subscribeCourses(String payType, int coursesId){
        String url;
        JSONObject ret = null;
        try{
            // Subscribes to a course; paytype and the course id are posted in the form.
            url = this.apiUrl + "m=courses&a=subscribe_courses&cookie="+cookie;
            // coursesId is converted with String.valueOf so the form gets text.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("paytype",payType).add("coursesid",String.valueOf(coursesId)).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //学习课时变更接口
    public JSONObject updateCourseUserInfo(int coursesId,int num,int isFinish){
        String url;
        JSONObject ret = null;
        try{
            // Reports study progress for a class.
            url = this.apiUrl + "m=courses&a=update_userinfo&cookie="+cookie;
            // Parameter names differ from fields: coursesId is posted as "classid", num as "time"
            // and isFinish as "isend", each converted with String.valueOf.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("classid",String.valueOf(coursesId)).add("time",String.valueOf(num)).add("isend",String.valueOf(isFinish)).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //保存新年海报信息接口
    public JSONObject addMyPoster(String message,String coverImg,String bgImg){
        String url;
        JSONObject ret = null;
        try{
            // Saves a new-year poster; message, cover and background are posted as given.
            url = this.apiUrl + "m=newyear&a=add_myposter&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("coverimg",coverImg).add("bgimg",bgImg).add("message",message).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //新年海报制作接口
    public JSONObject getNewYearInfo(){
        String url;
        JSONObject ret = null;
        try{
            // New-year poster data for the current user.
            url = this.apiUrl + "m=newyear&a=get_newyear_info&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //新年海报图片列表接口
    public JSONObject getNewYearImgList(){
        String url;
        JSONObject ret = null;
        try{
            // New-year poster images; no paging.
            url = this.apiUrl + "m=newyear&a=get_newyear_imglist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //新年海报信息用户填写接口
    public JSONObject updateNewYearUserInfo(String username,String telphone,String explain,String qrcode){
        String url;
        JSONObject ret = null;
        try{
            // Updates the new-year poster's user details.
            url = this.apiUrl + "m=newyear&a=update_userinfo&cookie="+cookie;
            // The explain argument is posted as "message" and the QR code image under "qrcode".
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("cookie",cookie).add("username",username).add("telphone",telphone).add("message",explain).add("qrcode",qrcode).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //新年海报信息列表接口
    public JSONObject getNewYearInfoList(){
        String url;
        JSONObject ret = null;
        try{
            // New-year poster info list; null on failure.
            url = this.apiUrl + "m=newyear&a=get_newyear_infolist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //新年海报分享记录列表接口
    public JSONObject getMyNewYearPosterList(int page){
        String url;
        JSONObject ret = null;
        try{
            // Paged new-year share history, using the newyear module's own get_myposter_list
            // action.
            url = this.apiUrl + "m=newyear&a=get_myposter_list&page="+page+"&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    //获取用户名称
    public JSONObject getNameInfo() throws ApiException{
        // Name info of the user; every failure becomes ApiException.
        String url = this.apiUrl + "m=my&a=get_nameinfo&cookie="+this.cookie;
        try{
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //获取推荐帖子的用户列表
    public JSONObject getDigestUsers(int fid,int tid,int page) throws ApiException{
        // Paged users who recommended a thread, addressed by fid and tid.
        String url = this.apiUrl + "m=digest&a=digest_users&fid="+fid+"&tid="+tid+"&page="+page+"&cookie="+this.cookie;
        try{
            String ret = HttpUtil.request(url,(JSONObject) null);
            return new JSONObject(ret);
        }catch (Exception e){
            throw new ApiException("APIException:" + e.getMessage());
        }
    }

    //获取K币充值价格列表
    public JSONObject getRechargeList(){
        String url;
        JSONObject ret;
        try{
            // K-coin recharge prices; failure yields an empty object.
            url = this.apiUrl + "m=recharge&a=getrechargelist&cookie="+cookie;
            String str = HttpUtil.request(url,(JSONObject) null);
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //K币充值下单(订单未支付)
    public JSONObject createRechargeOrder(String type){
        String url;
        JSONObject ret;
        try{
            // Creates an unpaid recharge order in the recharge module, separate from readyForPay's
            // cardvip action.
            url = this.apiUrl + "m=recharge&a=readyforpay&cookie="+cookie;
            // The type string is the only form field posted.
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("type",type).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    //K币充值结果
    public JSONObject queryPaymentResult(String paymentNo){
        String url;
        JSONObject ret;
        try{
            // Polls a recharge result by payment number, like getPayResult but in the recharge
            // module.
            url = this.apiUrl + "m=recharge&a=getpayresult&cookie="+cookie;
            String str = HttpUtil.request(url,new FormEncodingBuilder().add("paymentno",paymentNo).build());
            ret = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
            ret = new JSONObject();
        }
        return ret;
    }

    // 发帖: 草稿箱列表(d.draft_list[], d.max_page)
    public JSONObject getDraftList(int page) throws ApiException {
        // The action string carries its own extra parameter: page=3 gives
        // "m=thread&a=draftlist&page=3&cookie=<cookie>" inside threadRequest.
        return threadRequest("draftlist&page=" + page, null);
    }

    // 删除草稿
    public JSONObject deleteDraft(String id) throws ApiException {
        // Posts the draft id in the form; threadRequest builds the URL.
        return threadRequest("deldraft", new FormEncodingBuilder().add("id", id).build());
    }

    // 读取链接, 存为版块 fid 的草稿(d.pid, title, url, coversrc, imglist)
    public JSONObject readLink(String link, String fid) throws ApiException {
        // The link and target fid are posted as form fields, so the link needs no URL encoding
        // here.
        return threadRequest("readlink", new FormEncodingBuilder().add("url", link).add("fid", fid).build());
    }

    // 上传帖子图片, base64 (d.img_src)
    public JSONObject uploadThreadImg(String img) throws ApiException {
        // The image is sent as text under "imgdata"; callers encode it to base64 first.
        return threadRequest("uploadimg", new FormEncodingBuilder().add("imgdata", img).build());
    }

    // 发帖或编辑帖子, 每个参数作为一个表单字段
    public JSONObject newThread(Map<String, Object> params) throws ApiException {
        // Every map entry becomes one form field, in the map's iteration order.
        FormEncodingBuilder form = new FormEncodingBuilder();
        // String.valueOf turns a null value into the text "null", so {"fid"=12, "title"=null}
        // posts fid=12 and title=null as text.
        for (Map.Entry<String, Object> e : params.entrySet()) form.add(e.getKey(), String.valueOf(e.getValue()));
        return threadRequest("newthread", form.build());
    }

    /**
     * Shared helper for the thread draft and post calls: it builds
     * "m=thread&a=<action>&cookie=<cookie>", where action may already contain extra "&key=value"
     * pairs.
     */
    private JSONObject threadRequest(String action, RequestBody body) throws ApiException {
        String url = this.apiUrl + "m=thread&a=" + action + "&cookie=" + this.cookie;
        try {
            // A null body selects the JSONObject overload with a null argument, the same as the
            // GET-style calls above; otherwise the form body is sent.
            return new JSONObject(body == null ? HttpUtil.request(url, (JSONObject) null) : HttpUtil.request(url, body));
        } catch (Exception e) {
            // Request failures and JSON parse errors alike become ApiException with the original
            // message.
            throw new ApiException("APIException:" + e.getMessage());
        }
    }
}
