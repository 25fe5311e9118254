/*
 * Builds the request URLs, header lists and request bodies that the app sends to its game portal
 * API and to a separate app-store API. Most URL methods pass an r= route query to buildUrl, which
 * joins the configurable host, the "api" path and that query, and then some of them append
 * optional keyword, category or access-token parameters. App-store methods instead put a q= route
 * straight after APPSTORE_API_ROOT. Companion methods turn form fields into NameValuePair lists or
 * JSON strings, and header helpers wrap an access token as a Bearer Authorization pair. Every
 * member is static, the only shared state is constants fixed when the class loads, and no call
 * order is required.
 */
package vn.tordarix.vgame.configuration;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import vn.tordarix.vgame.helpers.Md5;
import vn.tordarix.vgame.logcat.CLog;

public class APIConfig {
	/**
	 * Used only as the tag for CLog calls in this class.
	 */
	private final static String TAG = APIConfig.class.getSimpleName();
	// The system property vgame.api.host points the app at another server, such as the stand-in in stubs/.
	private static final String API_HOST_DEV = System.getProperty("vgame.api.host", "http://api.gameportal.example/v2/");
	private static final String API_HOST_DEV_SHARE = "http://203.0.113.10:81/";
	/**
	 * Root for the app-store methods, which skip buildUrl and API_PATH_DEV; getApiRoot returns it
	 * unchanged.
	 */
	private static final String APPSTORE_API_ROOT = "http://apps.storefront.example/";
	/**
	 * Concatenated right after the host by buildUrl and uriBuilderFromPath; getForgotpasswordUrl
	 * writes the same literal by hand.
	 */
	public static final String API_PATH_DEV = "api";
	public static final String GET_ALL_CONTENT_TAG = "GET_ALL_CONTENT_TAG";
	public static final String GET_RELATED = "GET_RELATED";
	public static final String GET_TRANSACTION = "GET_TRANSACTION";
	public static final String GET_MY_FEEDBAK = "GET_MY_FEEDBACK";	
	public static final String GET_MY_APP = "GET_MY_APP";
	public static final String GET_ALL_COMMENT_TAG = "GET_ALL_COMMENT_TAG";
	public static final String POST_COMMENT_TAG = "POST_COMMENT_TAG";
	public static final String GET_CATEGORY_TAG = "GET_CATEGORY_TAG";
	public static final String SEARCH_CONTENT_TAG = "SEARCH_CONTENT_TAG";
	
	
	public static final int ALL_CATEGORY = 11;
	/**
	 * Sent as device_os by both app-store application methods.
	 */
	private static final int DEVICES_OS = 5;
	
	
	/**
	 * Skips API_PATH_DEV and pre-encodes the route slash as %2F, so content_id 7 gives the host
	 * followed by "?r=content%2Fdetail&content_id=7".
	 */
	public static String urlShare(int content_id)
	{
		String url = API_HOST_DEV + "?r=content%2Fdetail&content_id="+content_id;
		return url;
	}
	
	public static String getUserInfoUrl(){
		String url = buildUrl("?r=user/user-info");
		return url;
	}
	
	public static String getUserInfoUrlWithToken(String access_token) {

		String url = buildUrl("?r=user/user-info&access-token="+access_token);
		return url;
	}

	public static String getContentInfoUrl(int content_id, String access_token) {

		// The token is added only when it is non-null and non-empty, so a guest call yields the
		// bare detail URL.
		String url = buildUrl("?r=content/detail&content_id="+ content_id +"&expand=categories");
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		return url;
	}

	/**
	 * Page size 10 and platform 1 are fixed. With category 0, page 2, type 1, filter 0, a null
	 * keyword and an empty token, the result is the host plus
	 * "api?r=content/contents&platform=1&per-page=10&page=2&filter=0&type=1".
	 */
	public static String getListContentUrl(int category, int page, int type, String keyword, int filter, String access_token) {
		
		String url = buildUrl("?r=content/contents&platform=1&per-page=10&page=" + page + "&filter="+filter +"&type="+type );
		
		if(keyword != null && !keyword.isEmpty()){
			
			try {
				// URLEncoder turns spaces into "+", so "space game" is sent as "space+game"; if
				// encoding throws, the keyword is left out and the URL is still returned.
				url +="&keyword="+URLEncoder.encode(keyword,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Zero means no category filter, so the parameter is omitted rather than sent as 0.
		if(category!=0){
			
			url +="&category="+category;
		}
		
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		
		return url;
	}

	public static String getBuyContentUrl(int content_id){
		
		String url = buildUrl("?r=content/buy-content&platform=1&content_id=" + content_id);
		return url;
	}

	public static String getAddOrRemoveFavoriteUrl(int content_id, int type){
		
		String url = buildUrl("?r=user/favorite&content_id=" + content_id + "&type=" + type);
		
		return url;
	}
	
	public static String getCategoryUrl(int type, int page, int per_page){
		// This route starts with "/", so the result contains "api/?r=category" where other methods
		// produce "api?r=".
		String url = buildUrl("/?r=category&type=" + type + "&page="+page+"&per-page="+per_page);
		return url;
	}

	public static String getCheckUpdateVersionApp(String packageName){
		// The current time in milliseconds makes each call return a different URL for the same
		// package name.
		String url = APPSTORE_API_ROOT + "?q=external_device_api/checkVersionAPP&packagename="+packageName+"&time="+System.currentTimeMillis();
		return url;
	}

	public static String getApplicationDetailUrl(String applicationId){
		// device_os comes from DEVICES_OS; applicationId is appended as given, without encoding.
		String url = APPSTORE_API_ROOT + "?q=external_device_api/getApplicationContentDetail&device_os="+DEVICES_OS+"&application_id="+applicationId;
		return url;
	}
	
	public static String getCommentbyContentId(int content_id)
	{
		String url = buildUrl("?r=content/comments&content_id="+content_id);
		return url;
	}
	
	
	
	public static String postComment()
	{
		// Only the endpoint; the body comes from getCommentPostParam or getPostCommentPayload.
		String url = buildUrl("?r=content/feedback");
		
		return url;
	}
	
	public static String getTransaction(int page, int per_page, String access_token)
	{
		String url = buildUrl("?r=user/transaction&page=" + page + "&per-page=" + per_page );
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		
		return url;	
	}	
	
	public static String getMyFeedBack(int content_id){
		
		String url = buildUrl("?r=content/my-feedback&content_id="+content_id);
		return url;
	}
	
	public static String getMyApp(int page, int per_page, int platform, String access_token){
		
		// Unlike getListContentUrl, the platform value here is supplied by the caller.
		String url = buildUrl("?r=user/my-apps&page=" + page + "&per-page=" + per_page + "&platform=" + platform);
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		
		return url;
	}
	
	public static String getRelatedContend(int page, int per_page,int category, String access_token){
		String url = buildUrl("?r=content/related&page=" + page + "&per-page=" + per_page + "&category=" + category);
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		
		return url;
	}
	
	public static String getCheckUpdateAppUrl(String packageName){
		String url = buildUrl("?r=content/check-update&package_id=" + packageName);
		return url;
	}
	
	public static String postSendGift(){
		
		// The matching body is built by getPostSendGiftPayload.
		String url = buildUrl("?r=user/send-gift");
		return url;
	}
	
	public static String getListFrined(int page, int per_page){
		
		String url = buildUrl("?r=user/friends&page=" + page + "&per-page=" + per_page);
		return url;
	}
	
	public static String getRequestListFriend(int page, int per_page){
		
		String url = buildUrl("?r=user/request-list&page=" + page + "&per-page=" + per_page);
		return url;
	}
	
	public static String postUnfriend(){
		
		// The friend POST URLs in this group carry no parameters; their JSON bodies come from
		// getPostUnfriend, getAccpectOrRejectFriend and getPostAddFriendPayload.
		String url = buildUrl("?r=user/unfriend");
		return url;
	}
	
	public static String postAcceptFriend(){
		
		String url = buildUrl("?r=user/accept-friend");
		return url;
	}
	
	public static String postRejectFriend(){
		
		String url = buildUrl("?r=user/reject-friend");
		return url;
	}
	
	public static String postAddFriend(){
		
		String url = buildUrl("?r=user/request-friend");
		return url;
	}
	
	public static String getFindFriend(String username, int page, int per_page){
		
		try {
			// The name is trimmed before encoding, so "  an a " becomes "an+a"; a null username
			// throws NullPointerException at trim.
			username = URLEncoder.encode(username.trim(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = buildUrl("?r=user/find-friend&username=" + username + "&page=" + page + "&per-page=" + per_page);
		return url;
	}
	
	public static String postSuggestFriend(){
		
		String url = buildUrl("?r=user/suggest-friend");
		return url;
	}
	
	public static String getChartsList(int type, int period, int page, String access_token){
		String url = buildUrl("?r=content/top-rank&type=" + type + "&period=" + period + "&page="+page);
		
		if(access_token != null && !access_token.isEmpty()){
			
			url+= "&access-token=" + access_token;
		}
		
		return url;
	}
	
	public static String getFriendInfo(int user_id){
		
		String url = buildUrl("?r=user/public-info&user_id=" + user_id);
		return url;
	}
	
	public static String getRequestByMe(int page, int per_page){
		String url = buildUrl("?r=user/list-request-sent&page=" + page + "&per-page=" + per_page);
		return  url;
	}
	
	public static String postRejectRequestbyMe(){
		// The body is built by PostRejectRequestbyMePayLoad.
		String url = buildUrl("?r=user/cancel-request-friend");
		return url;
	}
	
	public static String postFeedbackApp() {
		String url = buildUrl("?r=content/feedback-vgame");
		return url;
	}
	
	public static String getContentInCategoryUrl(int category, int page){
			// filter=all is fixed, and the category and page go out as plain integers.
			String url = APPSTORE_API_ROOT + "?q=external_device_api/getListApplicationContent&device_os="+DEVICES_OS+"&content_category="+category+"&page="+page+"&filter=all";
			return url;
	}
	
	public static String getDetailAppUrl(int content_id){
		
		// Built on a fixed host rather than API_HOST_DEV, so the vgame.api.host property does not
		// change this URL; the content id sits after the "#".
		String url = "http://203.0.113.10/fe/#/content/detail/"+ content_id;
		return url;
	}
	public static String getApiRoot(){
		return APPSTORE_API_ROOT;
	}
	
	public static Uri.Builder uriBuilderFromPath(String path, boolean authenRequired) {
		// Uri.Builder.path replaces any path in the host URL, so the built path is API_PATH_DEV
		// plus the argument alone, while buildUrl keeps the host's own path in front.
		Uri.Builder uri = Uri.parse(API_HOST_DEV).buildUpon();
		uri.path(API_PATH_DEV + path);
		return uri;
	}
	
	public static String buildUrl(String path) {

		// Plain concatenation with no encoding: "?r=user/login" becomes the host followed by
		// "api?r=user/login", so callers must encode any free-text values first.
		return API_HOST_DEV + API_PATH_DEV + path;
	}
	
	//Params for Login event
	public static ArrayList<NameValuePair> getLoginPostParam(String username, String password){
		// Pairs keep the order they were added in: username first, then password.
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("username",username));
		postParams.add(new BasicNameValuePair("password",password));
		
		return postParams;
	}
	
	//Payload for Login Event
	public static String getLoginPayload(String username, String password){
		String payload=null;
		JSONObject jsonObject = new JSONObject();
		try {
			// put returns the same JSONObject, so the calls chain; if either put throws, payload
			// stays null and null is returned.
			payload = jsonObject.put("username", username).put("password", password).toString();
		} catch (JSONException e) {
			
		}
		return payload;
	}
	
	//Login Url
	public static String getLoginUrl(){
		String url = buildUrl("?r=user/login");
		return url;
	}
	
	public static String getFavoriteListUrl(String keyword, int page, String access_token){
		// The keyword and token follow the same rules as in getListContentUrl: encoded when
		// present, omitted when null or empty.
		String url = buildUrl("?r=user/favorites&page=" + page + "&per-page=10&platform=1");
		if(keyword != null && !keyword.isEmpty()){
			try {
				url += "&keyword="+URLEncoder.encode(keyword,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		return url;
	}
	
	//Forgotpassword url
	public static String getForgotpasswordUrl(String email){
		
		// Writes "api" by hand instead of calling buildUrl, so it matches the other URLs only
		// while API_PATH_DEV stays "api"; the email is appended as given.
		String url = API_HOST_DEV+"api?r=user/reset-password&email="+email;
		return url;
		
	}
	
	//Params for Register event
	public static ArrayList<NameValuePair> getRegisterPostParam(String password, String email, String phone_number){
		// Three pairs in order: password, email, phone_number.
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("password",password));
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("phone_number", phone_number));
		return postParams;
	}
	//Params for Comment contend with Title and Content.
	public static ArrayList<NameValuePair> getCommentPostParam(String content_id, String title, String content, String rating){
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// All four values are passed as strings; rating is not checked for a numeric value or a
		// range.
		postParams.add(new BasicNameValuePair("content_id",content_id));
		postParams.add(new BasicNameValuePair("title",title));
		postParams.add(new BasicNameValuePair("content",content));
		postParams.add(new BasicNameValuePair("rating",rating));
		
		return postParams;

	}
	
	//Payload for Register Event
	public static String getRegisterPayload(String password, String phone_number){
		String payload = null;
		try {
			// The body holds only the password and the phone number.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("password", password);
			jsonObject.put("phone_number", phone_number);
			
			payload = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload;
	}

	//Register Url
	public static String getRegisterUrl(){
		String url = buildUrl("?r=user/register");
		return url;
	}
	
	//Confirm Code Register Url
	public static String getConfirmCodeRegisterUrl(String username, String verify_token){
		// The username and the code are appended without encoding.
		String url = buildUrl("?r=user/verify&username="+username+"&otp="+verify_token);
		return url;
	}
	
	// Params for Change password event, passwords sent as MD5
	public static ArrayList<NameValuePair> getChangePasswordPostParam(String new_password, String old_password){
		
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// The old password is added before the new one, the reverse of the parameter order.
		postParams.add(new BasicNameValuePair("old_password",Md5.md5(old_password)));
		postParams.add(new BasicNameValuePair("new_password",Md5.md5(new_password)));
		return postParams;
	}
	
	// Payload for Change password event
	public static String getChangePasswordPayload(String new_password, String old_password){
		String payload = null;
		JSONObject jsonObject = new JSONObject();
		try {
			// Unlike getChangePasswordPostParam, these values go into the JSON as given, without
			// hashing.
			jsonObject.put("old_password", old_password);
			jsonObject.put("new_password", new_password);
			payload = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload;
	}
	
	public static String getSearchContentUrl(String query, int page, String access_token){
		// Starts empty so that a failed encoding still yields "keyword=" with no value; a null
		// query throws NullPointerException at trim.
		String content_search ="";

		try {
			content_search = URLEncoder.encode(query.trim(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = buildUrl("?r=content/contents&platform=1&keyword="+content_search+"&page="+page+"&per-page=10");
		
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		return url;
	}
	
	public static ArrayList<NameValuePair> getCommonHeader(String access_token){
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// With no token the list is returned empty, so callers can add every entry to a request
		// without checking it.
		if(access_token != null && !access_token.isEmpty()){
			postParams.add(new BasicNameValuePair("Authorization","Bearer "+access_token));
		}
		return postParams;
	}
	
	
	public static ArrayList<NameValuePair> getMsisdnHeader(String msisdn){
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// An empty or null msisdn gives an empty list, just as getCommonHeader does for a missing
		// token.
		if(msisdn != null && !msisdn.isEmpty()){
			postParams.add(new BasicNameValuePair("msisdn",msisdn));
		}
		return postParams;
	}
	
	public static NameValuePair getAuthorizationHeader(String access_token){
		
		NameValuePair result = null; 
		// Returns null when there is no token, so callers must check the result before adding it
		// as a header.
		if(access_token != null && !access_token.isEmpty()){
		     result = new BasicNameValuePair("Authorization","Bearer "+access_token);
		}
		// only the header name is logged, the token stays out of the log
	    CLog.d(TAG,"get header:"+(result != null ? result.getName() : null));
		return result;
	}
	
	public static String getChangePasswordUrl()
	{
		String url = buildUrl("?r=user/change-password");
		return url;
	}
	
	public static String getEditProfileUrl()
	{
		String url = buildUrl("?r=user/edit-profile");
		return url;
	}
	
	public static String getLogoutUrl()
	{
		String url = buildUrl("?r=user/logout");
		return url;
	}
	
	// Params for Edit Profile event
	public static ArrayList<NameValuePair> getEditProfilePostParam(String full_name, String company, String email, String phone_number){
		
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("full_name",full_name));
		postParams.add(new BasicNameValuePair("company",company));
		postParams.add(new BasicNameValuePair("email",email));
		postParams.add(new BasicNameValuePair("phone_number",phone_number));
		return postParams;
	}
	
	// Payload for Edit Profile event
	public static String getEditProfilePayload(String full_name, String company, String email, String phone_number){
		
		JSONObject jsonObject = new JSONObject();
		try {
			try {
				// Only the name and company are URL-encoded before entering the JSON, so "Café
				// Ltd" is stored as "Caf%C3%A9+Ltd", while email and phone number go in as given.
				// A null name or company throws NullPointerException.
				full_name = URLEncoder.encode(full_name,"UTF-8");
				company = URLEncoder.encode(company,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				CLog.e(TAG,e.getMessage());
			}
			
			jsonObject.put("full_name", full_name);
			jsonObject.put("company", company);
			jsonObject.put("email", email);
			jsonObject.put("phone_number", phone_number);
			return jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return null;
	}

	
	
		
	public static String getPostCommentPayload(String content_id, String Title, String Content, String Rating){
		
		JSONObject jsonObject = new JSONObject();
		try {
			try{
				// Title and content are URL-encoded inside the JSON; content_id and rating stay as
				// the given strings. If the title fails to encode, the content is not encoded
				// either.
				Title= URLEncoder.encode(Title,"UTF-8");
				Content= URLEncoder.encode(Content,"UTF-8");
				
				
			}catch (UnsupportedEncodingException e) {
				CLog.e(TAG,e.getMessage());
				
			}
			jsonObject.put("content_id", content_id);
			jsonObject.put("title", Title);
			jsonObject.put("content", Content);
			jsonObject.put("rating",Rating);
			return jsonObject.toString();
		}catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return null;
	}
	
	public static String getPostSendGiftPayload(String receiver, int platform, int content_id){
		String payload= null;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("receiver", receiver);
			// platform and content_id are stored as JSON numbers, not strings.
			jsonObject.put("platform", platform);
			jsonObject.put("content_id", content_id);
			payload = jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return payload;
	}
	
	public static String getPostUnfriend(int friend_id){
		String payload= null;
		JSONObject jsonObject = new JSONObject();
		try {
			// The body has a single friend_id field, the same shape that getPostAddFriendPayload
			// and PostRejectRequestbyMePayLoad produce.
			jsonObject.put("friend_id", friend_id);
			payload = jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return payload;
	}
	
	public static String getAccpectOrRejectFriend(int invite_id){
		String payload= null;
		JSONObject jsonObject = new JSONObject();
		try {
			// The invite id is sent under the key request_friend_id.
			jsonObject.put("request_friend_id", invite_id);
			payload = jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return payload;
	}
	
	public static String getPostAddFriendPayload(int friend_id){
		String payload= null;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("friend_id", friend_id);
			payload = jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return payload;
	}
	
	public static String PostRejectRequestbyMePayLoad(int friend_id){
		String payload= null;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("friend_id", friend_id);
			payload = jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return payload;
	}
	
	
	public static String postSuggestPayload(int friend_a, int friend_b){
		String payload= null;
		JSONObject jsonObject = new JSONObject();
		try {
			// Both ids are stored as JSON numbers under friend_a and friend_b.
			jsonObject.put("friend_a", friend_a);
			jsonObject.put("friend_b", friend_b);
			payload = jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return payload;
	}
		
	public static String postFeedbackPayload(int type, String Title, String Content){
		
		JSONObject jsonObject = new JSONObject();
		try {
			try {
				// Title and content are URL-encoded before they go into the JSON, as in
				// getPostCommentPayload; type stays a number.
				Title= URLEncoder.encode(Title,"UTF-8");
				Content= URLEncoder.encode(Content,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				CLog.e(TAG,e.getMessage());
			}
			
			jsonObject.put("content", Content);
			jsonObject.put("title", Title);
			jsonObject.put("type", type);
			return jsonObject.toString();
		} catch (JSONException e) {
			CLog.e(TAG,e.getMessage());
		}
		return null;
	}
	
	/**
	 * Get Package
	 */
	public static String getUserPackageUrl(String access_token){
		String url  = buildUrl("?r=user/packages");
		// Without a token the URL is just the packages route.
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		return url; 
	}
	
	/**
	 * Get thông tin gói di động
	 * @param user_id
	 */
	public static String getUserPackageInfoUrl(int user_id){
		// The user id goes in the query string, with no token parameter.
		String url = buildUrl("?r=package/user-package&user_id="+user_id);
		return url;
	}
	
	public static String getDropPackageUrl(int package_id){
		// platform=1 is fixed for package drop and purchase.
		String url = buildUrl("?r=user/drop-package&platform=1&package_id="+package_id);
		return url;
	}
	
	public static String getBuyPackageUrl(int package_id){
		String url = buildUrl("?r=user/buy-package&platform=1&package_id="+package_id);
		return url;
	}
	
	public static String getAdsUrl(int type){
		String url = buildUrl("?r=content/ads&type="+type);
		return url;
	}
	
	public static String getVipPackageUrl(){
		String url = buildUrl("?r=package/vips");
		return url;
	}
	
	/**
	 * get all package
	 */
	public static String getFullPackageUrl(int page){
		String url  = buildUrl("?r=package&page="+page);
		return url; 
	}
	/**
	 * Get the games of a package
	 * @param package_id
	 * @param page
	 * @param access_token
	 */
	public static String getPackageGameUrl(int package_id, int page, String access_token){
		// The token is optional here, added in the same way as in the content list methods.
		String url = buildUrl("?r=package/get-game&package_id="+package_id+"&page="+page);
		if(access_token!=null && !access_token.isEmpty()){
			url+="&access-token="+access_token;
		}
		return url;
	}
	
	public static String getFreeZoneContentUrl(String access_token, int page){
		
		// The page is always sent; the token only when it is non-empty.
		String url = buildUrl("?r=content/free-zone&page="+page);
		if(access_token != null && !access_token.isEmpty()){
			url+= "&access-token="+access_token;
		}
		return url;
	}
	
	public static String getOTPUrl(String msisdn){
		// The msisdn is appended without encoding.
		String url  = buildUrl("?r=app/get-otp&msisdn="+msisdn);
		return url; 
	}
	public static String getMsisdnUrl(){
		String url  = buildUrl("?r=app/get-msisdn");
		return url; 
	}
	public static String getRegisterVia3GUrl(){
		String url  = buildUrl("?r=user/register-via3g");
		return url; 
	}
	
	public static String getPrice(int id){
		
		// The content id goes into the query as content_id.
		String url = buildUrl("?r=content/get-price&content_id="+ id);
		return url;
	}
}
