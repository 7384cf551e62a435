package com.zenvivik.android.appwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Achievement;
import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.activity.CommentsList;
import com.zenvivik.android.activity.DataStatistics;
import com.zenvivik.android.activity.DigestAndReply;
import com.zenvivik.android.activity.ForumCategory;
import com.zenvivik.android.activity.MyMessages;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.activity.MyPersonalInformation;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.activity.ReplyToComment;
import com.zenvivik.android.activity.Success;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.EditDatumActivity;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.MyDigestActivity;
import com.zenvivik.android.activitys.MyShareActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.activitys.PrivateLetterActivity;
import com.zenvivik.android.activitys.SearchActivity;
import com.zenvivik.android.activitys.StopicListActivity;
import com.zenvivik.android.activitys.UserAgreementActivity;
import com.zenvivik.android.activitys.forgetpwd.ForgetPwdPhoneNum1Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for opening the app's activities, plus a few small conversion
 * and validation utilities.
 */
public class ActivityNavigator {
	
	/**
	 * Start an activity with transition animation
	 * @param activity The activity to start from
	 * @param intent The intent for the new activity
	 */
	private static void startActivityWithTransition(Activity activity, Intent intent) {
		// Every open* method goes through here, so all navigation uses the same left-push
		// animation.
		activity.startActivity(intent);
		// overridePendingTransition applies to the transition just started, so it has to come
		// after startActivity. In the other order the animation is lost.
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * Open post detail activity
	 * @param activity Source activity
	 * @param fid Forum ID
	 * @param tid Topic ID
	 * @param isShowForumInfo Whether to show forum info
	 */
	public static void openPostDetail(Activity activity, int fid, int tid, boolean isShowForumInfo) {
		// The extra keys must match the names the target activity reads. A renamed key here
		// reaches the target as an absent extra.
		Intent intent = new Intent(activity, PostDetailActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("tid", tid);
		intent.putExtra("isShowForumInfo", isShowForumInfo);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open post detail activity with additional info
	 * @param activity Source activity
	 * @param fid Forum ID
	 * @param tid Topic ID
	 * @param coversrc Cover image source
	 * @param subject Post subject
	 * @param replycount Reply count
	 * @param isShowForumInfo Whether to show forum info
	 * @param isGood Value passed as "is_good"
	 * @param digests Value passed as "digests"
	 */
	public static void openPostDetailWithInfo(Activity activity, int fid, int tid, String coversrc, 
			String subject, String replycount, boolean isShowForumInfo, String isGood, String digests) {
		// Same target and keys as openPostDetail, plus display fields. replycount, is_good and
		// digests go out as String extras, so they are read back as strings, not ints.
		Intent intent = new Intent(activity, PostDetailActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("tid", tid);
		intent.putExtra("isShowForumInfo", isShowForumInfo);
		intent.putExtra("coversrc", coversrc);
		intent.putExtra("subject", subject);
		intent.putExtra("is_good", isGood);
		intent.putExtra("replycount", replycount);
		intent.putExtra("digests", digests);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open personal information activity
	 * @param activity Source activity
	 * @param isNewfans Value passed as "isNewFans"
	 */
	public static void openPersonalInformation(Activity activity, boolean isNewfans) {
		Intent intent = new Intent(activity, MyPersonalInformation.class);
		intent.putExtra("isNewFans", isNewfans);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open my digest activity
	 * @param activity Source activity
	 * @param forumName Forum name
	 * @param type Forum ID, passed as "fid"
	 * @param position Value passed as "isGood"
	 */
	public static void openMyDigest(Activity activity, String forumName, int type, int position) {
		Intent intent = new Intent(activity, MyDigestActivity.class);
		intent.putExtra("forumName", forumName);
		intent.putExtra("fid", type);
		intent.putExtra("isGood", position);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open private letter with position
	 * @param activity Source activity
	 * @param info Item passed as "fromItem"
	 * @param from Source activity name
	 * @param position Position, passed only when from is "MessagePrivateActivity"
	 */
	public static void openPrivateLetterWithPosition(Activity activity, Serializable info, String from, int position) {
	    Intent intent = new Intent(activity, PrivateLetterActivity.class);
	    intent.putExtra("fromItem", info);
	    intent.putExtra("from", from);
	    // from must be non-null because equals is called on it. Only this caller name gets a
	    // "position" extra; for any other name the extra is absent.
	    if (from.equals("MessagePrivateActivity")) {
	        intent.putExtra("position", position);
	    }
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open private letter activity
	 * @param activity Source activity
	 * @param info Item passed as "fromItem"
	 * @param from Source activity name
	 */
	public static void openPrivateLetter(Activity activity, Serializable info, String from) {
	    Intent intent = new Intent(activity, PrivateLetterActivity.class);
	    intent.putExtra("fromItem", info);
	    intent.putExtra("from", from);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open user agreement activity
	 * @param activity Source activity
	 */
	public static void openUserAgreement(Activity activity) {
		startActivityWithTransition(activity, new Intent(activity, UserAgreementActivity.class));
	}
	
	/**
	 * Open forget password activity
	 * @param activity Source activity
	 */
	public static void openForgetPassword(Activity activity) {
		startActivityWithTransition(activity, new Intent(activity, ForgetPwdPhoneNum1Activity.class));
	}
	
	/**
	 * Open search activity
	 * @param activity Source activity
	 * @param searchKey Search key
	 */
	public static void openSearch(Activity activity, String searchKey) {
		Intent intent = new Intent(activity, SearchActivity.class);
		// The key is "search_content", not the parameter name.
		intent.putExtra("search_content", searchKey);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open special topic list activity
	 * @param activity Source activity
	 * @param stopicid Special topic ID
	 * @param fid Forum ID
	 * @param isJoin Value passed as "isJoin"
	 */
	public static void openStopicList(Activity activity, int stopicid, int fid, boolean isJoin) {
		Intent intent = new Intent(activity, StopicListActivity.class);
		intent.putExtra("fid", fid);
		// The special topic ID travels under "topicid".
		intent.putExtra("topicid", stopicid);
		intent.putExtra("isJoin", isJoin);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open forum category activity
	 * @param activity Source activity
	 */
	public static void openForumCategory(Activity activity) {
		startActivityWithTransition(activity, new Intent(activity, ForumCategory.class));
	}
	
	/**
	 * Open forum detail activity
	 * @param activity Source activity
	 * @param fid Forum ID
	 */
	public static void openForumDetail(Activity activity, int fid) {
		Intent intent = new Intent(activity, ForumDetailActivity.class);
		intent.putExtra("fid", fid);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open forum detail activity with counts
	 * @param activity Source activity
	 * @param fid Forum ID
	 * @param forumName Forum name (unused)
	 * @param todayPost Count passed as "newCount"
	 * @param upgradecount Upgrade count
	 * @param digestedcount Digested count
	 */
	public static void openForumDetailWithCounts(Activity activity, int fid, String forumName, 
			int todayPost, int upgradecount, int digestedcount) {
		Intent intent = new Intent(activity, ForumDetailActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("fid", fid);
		// todayPost travels under "newCount". forumName is never put on the intent.
		intent.putExtra("newCount", todayPost);
		intent.putExtra("upgradecount", upgradecount);
		intent.putExtra("digestedcount", digestedcount);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open edit data activity
	 * @param activity Source activity
	 */
	public static void openEditDatum(Activity activity) {
		startActivityWithTransition(activity, new Intent(activity, EditDatumActivity.class));
	}
	
	/**
	 * Open comments list activity
	 * @param activity Source activity
	 * @param stopicid Forum ID, passed as "fid"
	 * @param fid Special topic ID, passed as "stopicid"
	 * @param type Type
	 * @param forumName Forum name
	 * @param isJoin Value passed as "isJoin"
	 */
	public static void openCommentsList(Activity activity, int stopicid, int fid, String type, String forumName, boolean isJoin) {
		Intent intent = new Intent(activity, CommentsList.class);
		intent.putExtra("fid", stopicid);
		intent.putExtra("isJoin", isJoin);
		intent.putExtra("stopicid", fid);
		intent.putExtra("forumName", forumName);
		intent.putExtra("type", type);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open reply to comment activity
	 * @param activity Source activity
	 * @param fid Forum ID
	 * @param stopicId Special topic ID
	 * @param replyid Reply ID
	 * @param username Username
	 * @param type Type, passed only when not empty
	 * @param uid User ID, passed only when not 0
	 * @param isJoin Value passed as "isJoin"
	 * @param forumName Forum name
	 */
	public static void openReplyToComment(Activity activity, int fid, int stopicId, int replyid, String username, 
			String type, int uid, boolean isJoin, String forumName) {
		Intent intent = new Intent(activity, ReplyToComment.class);
		intent.putExtra("fid", fid);
		intent.putExtra("stopicid", stopicId);
		intent.putExtra("replyid", replyid);
		intent.putExtra("username", username);
		intent.putExtra("forumName", forumName);
		intent.putExtra("isJoin", isJoin);
		// type must be non-null. An empty string leaves the "type" extra absent rather than set to
		// "".
		if (!type.equals("")) {
			intent.putExtra("type", type);
		}
		// A uid of 0 means no "uid" extra at all, so 0 cannot be sent as a real id.
		if (uid != 0) {
			intent.putExtra("uid", uid);
		}
		// Only this method sets "popup". openReplyToCommentWithSubject never does.
		intent.putExtra("popup", true);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open reply to comment activity with subject
	 * @param activity Source activity
	 * @param fid Forum ID
	 * @param tid Topic ID
	 * @param replyid Reply ID
	 * @param username Username
	 * @param isJoin Passed as "isJoin" only when true
	 * @param type Type, passed only when not empty
	 * @param uid User ID; also passed as "replyidViewId" when type is "showTop"
	 * @param isShowForumInfo Whether to show forum info
	 * @param subject Post subject
	 */
	public static void openReplyToCommentWithSubject(Activity activity, int fid, int tid, int replyid, String username, 
			boolean isJoin, String type, int uid, boolean isShowForumInfo, String subject) {
		Intent intent = new Intent(activity, ReplyToComment.class);
		intent.putExtra("fid", fid);
		intent.putExtra("tid", tid);
		intent.putExtra("replyid", replyid);
		intent.putExtra("username", username);
		intent.putExtra("subject", subject);
		// type must be non-null here too. An empty string leaves "type" absent.
		if (!type.equals("")) {
			intent.putExtra("type", type);
		}
		// For "showTop", uid is sent as "replyidViewId" even when it is 0, while "uid" itself is
		// skipped for 0.
		if (type.equals("showTop")) {
			intent.putExtra("replyidViewId", uid);
		}
		if (uid != 0) {
			intent.putExtra("uid", uid);
		}
		// A false isJoin leaves the extra absent, unlike openReplyToComment, which always sends
		// it.
		if (isJoin) {
			intent.putExtra("isJoin", isJoin);
		}
		intent.putExtra("isShowForumInfo", isShowForumInfo);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open my messages activity
	 * @param activity Source activity
	 * @param msgtype Message types array
	 */
	public static void openMyMessages(Activity activity, boolean[] msgtype) {
		Intent intent = new Intent(activity, MyMessages.class);
		// The key is "msgType", with a capital T.
		intent.putExtra("msgType", msgtype);
		startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Convert dp to pixels
	 * @param context Context
	 * @param dp Density independent pixels
	 * @return Pixels
	 */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds half up. 10 dp at density 1.5 gives 15.0 + 0.5, so
		// 15. 3 dp at 2.625 gives 7.875 + 0.5 = 8.375, so 8.
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
	
	/**
	 * Deep copy a list by serializing and deserializing it
	 * @param src Source list
	 * @return Deep copied list
	 * @throws IOException IO exception
	 * @throws ClassNotFoundException Class not found exception
	 */
	@SuppressWarnings("unchecked")
    public static <T> List<T> deepCopyList(List<T> src) throws IOException, ClassNotFoundException {
		// The list and every element must be Serializable, or writeObject throws
		// NotSerializableException. The copy shares no objects with src.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(src);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
		ObjectInputStream in = new ObjectInputStream(byteIn);
		// The unchecked cast holds because the bytes read back are exactly those just written from
		// src.
		List<T> dest = (List<T>) in.readObject();
		return dest;
	}
	
	/**
	 * Check if string is a valid mobile number
	 * @param mobile Mobile number string
	 * @return True if valid, false otherwise
	 */
	public static boolean isMobileNumber(String mobile){
		// Requires exactly 11 digits, the first being 1 and the second 1-9. "13812345678" matches;
		// "10812345678" fails on the second digit. Null input throws.
		Pattern p = Pattern.compile("^[1][1-9][0-9]{9}$");
		Matcher m = p.matcher(mobile);
		return m.matches();
	}
	
	/**
	 * Check if string is a valid phone number
	 * @param phone Phone number string
	 * @return True if valid, false otherwise
	 */
	public static boolean isPhoneNumber(String phone){
		// Area-code form: a leading 0, then 2-3 digits of 1-9 (no further zero), a dash, then 5-10
		// digits. "0755-1234567" matches.
		Pattern p1 = Pattern.compile("^[0][1-9]{2,3}-[0-9]{5,10}$");
		// Local form: 6 to 9 digits, not starting with 0.
		Pattern p2 = Pattern.compile("^[1-9]{1}[0-9]{5,8}$");
		Matcher m1 = null;
		Matcher m2 = null;
		// The form is chosen by length alone. Anything over 9 characters is tested only against
		// the dashed area-code form, so a 10-digit string without a dash returns false.
		if (phone.length() > 9) {
			m1 = p1.matcher(phone);
			return m1.matches();
		} else {
			m2 = p2.matcher(phone);
			return m2.matches();
		}
	}
    
	/**
	 * Check if string is a valid QQ number
	 * @param qq QQ number string
	 * @return True if valid, false otherwise
	 */
	public static boolean isQqNumber(String qq){
		// 5 to 15 digits with no leading 0. matches() requires the whole string, so the pattern
		// needs no anchors.
		Pattern p = Pattern.compile("[1-9][0-9]{4,14}");
		Matcher m = p.matcher(qq);
		return m.matches();
	}
	
	/**
	 * Check whether the string starts with "http" or "www"
	 * @param url URL string
	 * @return True if it does, false otherwise
	 */
	public static boolean isUrl(String url) {
		return url.startsWith("http") || url.startsWith("www");
	}
	
	/**
	 * Format string with commas as thousands separators
	 * @param money Number string
	 * @return Formatted string
	 */
	public static String formatWithCommas(String money) {
		String resultMoney = money;
		// Strings of 3 characters or fewer come back unchanged. Signs and decimal points are not
		// handled; every character counts toward a group.
		if (money.length() > 3) {
			// Example: "1234567" reverses to "7654321", is grouped as "765,432,1", and reverses
			// back to "1,234,567".
			resultMoney = new StringBuilder(money).reverse().toString(); // Reverse so groups are counted from the right.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < resultMoney.length(); i++) {
				// Stops at the first group that would run past the end and appends the remainder.
				// When the length is a multiple of 3, the remainder is empty and a trailing comma
				// is left behind.
				if ((i * 3 + 3) > resultMoney.length()) {
					sb.append(resultMoney.substring(i * 3, resultMoney.length()));
					break;
				}
				// Add thousands separators
				sb.append(resultMoney.substring(i * 3, i * 3 + 3) + ",");
			}
			// Drops that trailing comma. For "123456", sb is "654,321," before this, and the
			// result is "123,456".
			if (sb.toString().endsWith(",")) {
				sb.setLength(sb.length() - 1);
			}
			resultMoney = sb.reverse().toString();
		}
		return resultMoney;
	}
	
	/**
	 * Open digest and reply activity
	 * @param activity Source activity
	 * @param fid Forum ID
	 * @param tid Topic ID
	 * @param isSendReason Value passed as "isSendReason"
	 * @param isFromPost Value passed as "isFromPost"
	 * @param type Value passed as "type"
	 */
	public static void openDigestAndReply(Activity activity, int fid, int tid, int isSendReason, int isFromPost, String type) {
	    Intent intent = new Intent(activity, DigestAndReply.class);
	    intent.putExtra("fid", fid);
	    intent.putExtra("tid", tid);
	    // type goes out as a String under "type". isSendReason and isFromPost are int extras.
	    intent.putExtra("type", type);
	    intent.putExtra("isSendReason", isSendReason);
	    intent.putExtra("isFromPost", isFromPost);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open business card setting activity
	 * @param activity Source activity
	 * @param hasCard Value passed as "hascard"
	 */
	public static void openBusinessCardSetting(Activity activity, int hasCard) {
	    Intent intent = new Intent(activity, BusinessCardSetting.class);
	    intent.putExtra("hascard", hasCard);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open data statistics activity
	 * @param activity Source activity
	 */
	public static void openDataStatistics(Activity activity) {
	    startActivityWithTransition(activity, new Intent(activity, DataStatistics.class));
	}
	
	/**
	 * Open team base activity
	 * @param activity Source activity
	 * @param type Open type
	 */
	public static void openTeamBase(Activity activity, int type) {
	    Intent intent = new Intent(activity, TeamBase.class);
	    // TeamBase arguments go inside a nested Bundle under "bundle", the same shape used by
	    // openTeamBaseWithBundle and openPersonalOrTeam.
	    Bundle bundle = new Bundle();
	    bundle.putInt("open_type", type);
	    intent.putExtra("bundle", bundle);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open team base activity with bundle
	 * @param activity Source activity
	 * @param bundle Bundle data
	 */
	public static void openTeamBaseWithBundle(Activity activity, Bundle bundle) {
	    Intent intent = new Intent(activity, TeamBase.class);
	    // The caller's bundle is passed as is, so it must carry the keys TeamBase expects, such as
	    // "open_type".
	    intent.putExtra("bundle", bundle);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open my share activity
	 * @param activity Source activity
	 */
	public static void openMyShare(Activity activity) {
	    startActivityWithTransition(activity, new Intent(activity, MyShareActivity.class));
	}
	
	/**
	 * Open advertisement activity
	 * @param activity Source activity
	 * @param url Advertisement URL
	 */
	public static void openAdvertisement(Activity activity, String url) {
	    Intent intent = new Intent(activity, Advertisement.class);
	    intent.putExtra("url", url);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open poster activity
	 * @param activity Source activity
	 * @param bundle Bundle data
	 */
	public static void openPoster(Activity activity, Bundle bundle) {
	    Intent intent = new Intent(activity, Poster.class);
	    intent.putExtra("bundle", bundle);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open my mine more activity
	 * @param activity Source activity
	 * @param bundle Bundle data
	 */
	public static void openMyMineMore(Activity activity, Bundle bundle) {
	    Intent intent = new Intent(activity, MyMineMore.class);
	    intent.putExtra("bundle", bundle);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open achievement activity
	 * @param activity Source activity
	 * @param bundle Bundle data
	 */
	public static void openAchievement(Activity activity, Bundle bundle) {
	    Intent intent = new Intent(activity, Achievement.class);
	    intent.putExtra("bundle", bundle);
	    startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open success activity
	 * @param activity Source activity
	 * @param text1 Text 1
	 * @param text2 Text 2
	 * @param text3 Text 3
	 * @param text4 Text 4
	 */
	public static void openSuccess(Activity activity, String text1, String text2, String text3, String text4) {
	    Intent intent = new Intent(activity, Success.class);
	    // Success texts also travel nested under "bundle", not as top-level extras.
	    Bundle bundle = new Bundle();
        bundle.putString("text1", text1); 
        bundle.putString("text2", text2);
        bundle.putString("text3", text3);
        bundle.putString("text4", text4);
        intent.putExtra("bundle", bundle);
        startActivityWithTransition(activity, intent);
	}
	
	/**
	 * Open personal or team activity based on user ID
	 * @param activity Source activity
	 * @param uid User ID
	 * @param myUid Current user's ID
	 */
	public static void openPersonalOrTeam(Activity activity, String uid, String myUid) {
	    Bundle bundle = new Bundle();
	    Intent intent;
	    // uid must be non-null. When it equals myUid, the user's own profile opens and the empty
	    // bundle is still attached.
	    if (uid.equals(myUid)) {
	        intent = new Intent(activity, MyPersonalInformation.class);
	        intent.putExtra("isNewFans", false);
	    } else {
	        bundle.putString("uid", uid);
	        // Any other uid opens TeamBase with open_type 10 and that uid.
	        bundle.putInt("open_type", 10);
	        intent = new Intent(activity, TeamBase.class);
	    }
	    intent.putExtra("bundle", bundle);
	    startActivityWithTransition(activity, intent);
	}
}
