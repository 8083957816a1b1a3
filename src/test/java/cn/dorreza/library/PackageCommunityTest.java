/*
 * Drives the library app's screens under Robolectric against a local BackendServer, checking both
 * what each screen shows and the rows the app wrote to the server's Store tables. Each test builds
 * a screen from an intent, or asks the mall page's JavaScript bridge to open one, then clicks
 * through it. Asynchronous requests are awaited with Host.waitFor or await before anything is
 * asserted. setUp must run first so requests reach this server; signIn must precede any screen
 * that sends authenticated requests. Gallery picks resolve through MediaStoreStandIn, whose static
 * path each test sets just before delivering a pick result.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.model.Content;
import cn.dorreza.library.model.CourseFeatures;
import cn.dorreza.library.model.CourseTopics;
import cn.dorreza.library.model.RecommendPackageEntity;
import cn.dorreza.library.views.CommunityFragment;
import cn.dorreza.library.views.FancyInformationFragment;
import cn.dorreza.library.views.FancyrReaderFragment;
import cn.dorreza.library.views.controls.TwoWayGallery;
import server.BackendServer;
import server.Store;

import static cn.dorreza.library.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NG course guide, quiz and media pages, recommendation packages and the community compose screens. */
@RunWith(RobolectricTestRunner.class)
public class PackageCommunityTest {
    /**
     * Rebuilt for every test by setUp; assertions read its store() tables to see what the screens
     * sent.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Runs before any screen is built, so every request made during the test goes to this
        // server.
        server = Host.pointAtStandIn();
        // Every test starts with the same saved city code and name, so screens that read the city
        // see a fixed value.
        FFApp.getInstance().getDqcPrefs().saveCity("941", "杭州");
    }

    // ---- course guide pages

    @Test
    public void courseGuidePagesStepToDone() {
        // colours gives the entity the text and background colours the course screens read; each
        // feature carries its own "page/total" label.
        CourseFeatures features = colours(new CourseFeatures());
        features.setItems(Arrays.asList(feature("1/2", "认识月亮"), feature("2/2", "月亮的变化")));
        Activity guide = Robolectric.buildActivity(NgFeaturesActivity.class,
                new Intent().putExtra("Features", features)).setup().get();
        // The first item's pagination label becomes the page title and its description the body.
        assertEquals("1/2", text(guide, R.id.txt_title));
        assertEquals("认识月亮", text(guide, R.id.txt_teatures_content));
        // On the last item the next button is relabelled 完成, and the activity must still be
        // running until that button is tapped again.
        guide.findViewById(R.id.btn_features_next).performClick();
        assertEquals("月亮的变化", text(guide, R.id.txt_teatures_content));
        assertEquals("完成", text(guide, R.id.btn_features_next));
        assertFalse(guide.isFinishing());
        // Tapping 完成 on the last page finishes with RESULT_OK instead of advancing.
        guide.findViewById(R.id.btn_features_next).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    // ---- course quiz

    @Test
    public void quizEnablesNextOnlyWhenEveryRightChoiceIsFound() {
        CourseTopics topics = colours(new CourseTopics());
        topics.setTitle1("小问答");
        // The first question's right answers are A and C out of A, B, C; the second's is 2 out of
        // 1, 2.
        topics.setItems(Arrays.asList(question("哪些会发光？", "onlytxt", Arrays.asList("A", "C"), "A", "B", "C"),
                question("哪个是月亮？", "picandtxt2", Arrays.asList("2"), "1", "2")));
        Activity quiz = Robolectric.buildActivity(NgTopicsActivity.class,
                new Intent().putExtra("Topics", topics)).setup().get();
        GridView grid = (GridView) quiz.findViewById(R.id.topics_gridview);
        assertEquals("小问答", text(quiz, R.id.txt_title));
        // A and then the wrong B are tapped, so one right choice is still missing and finish stays
        // disabled.
        choose(grid, 0);
        choose(grid, 1);
        assertFalse(quiz.findViewById(R.id.btn_finish).isEnabled());
        // Tapping C completes the right set and enables finish even though B was tapped as well.
        choose(grid, 2);
        assertTrue(quiz.findViewById(R.id.btn_finish).isEnabled());
        quiz.findViewById(R.id.btn_finish).performClick();
        // Finish moves to the next question, resets the button to disabled and, since this is the
        // last question, labels it 完成.
        assertEquals("哪个是月亮？", text(quiz, R.id.topics_title_txt));
        assertFalse(quiz.findViewById(R.id.btn_finish).isEnabled());
        assertEquals("完成", text(quiz, R.id.btn_finish));
        // The grid rebuilds its children for the second question asynchronously; waiting for two
        // children avoids clicking views left over from the first question.
        Host.waitFor(() -> grid.getChildCount() == 2, 1000);
        // Choice 1 alone is wrong, so finish stays disabled until choice 2 is tapped.
        choose(grid, 0);
        assertFalse(quiz.findViewById(R.id.btn_finish).isEnabled());
        choose(grid, 1);
        assertTrue(quiz.findViewById(R.id.btn_finish).isEnabled());
        quiz.findViewById(R.id.btn_finish).performClick();
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
    }

    // ---- own course media: add a photo, comment on it, share

    @Test
    public void courseMediaUploadsAPhotoAndAVideoThenSharesTheirComments() throws Exception {
        // The returned user object is used at the end to look up comments by its FancyId.
        JsonObject user = signIn("10000001");
        // Registered under the media authority, which MediaStore content URIs use, so the video
        // pick's query lands in MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Static fields set to the same course and facade ids as the intent extras below.
        NgKidsDetailsActivity.courseId = "101";
        NgKidsDetailsActivity.facadeId = "xxydj";
        Content media = colours(new Content());
        media.setTitle1("我的作品");
        Activity page = Robolectric.buildActivity(NgMediaActivity.class, new Intent().putExtra("Media", media)
                .putExtra("CourseId", "101").putExtra("FacadeId", "xxydj")
                .putExtra("share_text", "来看宝宝的作品").putExtra("share_picture", "img/share.png")).setup().get();
        GridView photos = (GridView) page.findViewById(R.id.image_grid);
        // Position 0 of the photo grid starts a gallery pick, checked by the action of the intent
        // it starts.
        photos.performItemClick(null, 0, 0);
        Intent gallery = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The photo comes back as a plain file URI, so no content query is needed for it.
        shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(page, "drawing.jpg"))));
        assertEquals(2, photos.getAdapter().getCount());
        page.findViewById(R.id.img_video_play).performClick();
        // Must be set before the result is delivered: the activity resolves the video's content
        // URI through the provider, which answers with this path and a 3000 ms duration.
        MediaStoreStandIn.path = photo(page, "dance.mp4").getPath();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7")));
        assertEquals("已选择视频", ShadowToast.getTextOfLatestToast());

        // Next uploads the chosen media and opens the edit screen; Host.next waits up to 5000 ms
        // for it.
        page.findViewById(R.id.btn_next).performClick();
        Activity edit = Host.next(5000);
        assertTrue(edit instanceof NgMediaEditActivity);
        List<JsonObject> uploaded = server.store().where("courseMedia", "FancyId", "10000001");
        assertEquals(2, uploaded.size());
        // Uploads are stored in pick order, MediaType 0 for the photo and 1 for the video.
        assertEquals("0", Store.str(uploaded.get(0), "MediaType"));
        assertEquals("1", Store.str(uploaded.get(1), "MediaType"));
        // The provider's 3000 ms duration is stored as "3".
        assertEquals("3", Store.str(uploaded.get(1), "Duration"));

        ((EditText) edit.findViewById(R.id.edit_photo_1).findViewById(R.id.et_content)).setText("宝宝画的月亮");
        // The first Next on the edit screen saves the photo's comment; the wait is for its row
        // with AttachIndex 1.
        edit.findViewById(R.id.btn_next).performClick();
        await(edit, () -> server.store().where("courseComments", "AttachIndex", "1").size() == 1);
        // A condition that is never true just lets pending work run for 100 ms.
        Host.waitFor(() -> false, 100);
        // Page 1 of the static mediaViews list is the video page.
        View videoPage = NgMediaActivity.mediaViews.get(1);
        videoPage.findViewById(R.id.img_edit_icon).performClick();
        // The edit icon on the video page plays the video from the same local path the provider
        // returned.
        assertEquals(MediaStoreStandIn.path, next(FancyVideoPlayerActivity.class).getStringExtra("video_url"));
        EditText comment = (EditText) videoPage.findViewById(R.id.et_content);
        // Sixty characters are typed; the field keeps 50 and shows the limit toast.
        comment.setText(new String(new char[60]).replace('\0', '跳'));
        assertEquals(50, comment.length());
        assertEquals("只能输入50个字的评论", ShadowToast.getTextOfLatestToast());
        // The second Next opens the share page with the share text and a URL that starts with the
        // facade id and course id.
        edit.findViewById(R.id.btn_next).performClick();
        Intent share = next(MallCommonH5Activity.class);
        assertEquals("来看宝宝的作品", share.getStringExtra("courseShareText"));
        assertTrue(share.getStringExtra("url").startsWith("http://m.coursehub.example/coursepack?Parameters=xxydj-101-"));
        List<JsonObject> comments = server.store().where("courseComments", "FancyId", Store.str(user, "FancyId"));
        // Comments come back in save order: the photo's text first, then a row with AttachIndex 3.
        assertEquals("宝宝画的月亮", Store.str(comments.get(0), "Content"));
        assertEquals("3", Store.str(comments.get(1), "AttachIndex"));
    }

    // ---- recommendation package details

    @Test
    public void packageDetailsShowItsPagesAndOpenEachKind() {
        // Package 1 with one home picture and one background picture; its pages are loaded from
        // the server.
        Activity details = Robolectric.buildActivity(RecommendDetailsActivity.class,
                new Intent().putExtra("package", packageEntity(1))).setup().get();
        TwoWayGallery gallery = (TwoWayGallery) details.findViewById(R.id.gallery_vertical);
        // Waits until the gallery adapter holds all five pages rather than any adapter at all.
        await(details, () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 5);
        String screen = Host.visibleText(details);
        assertTrue(screen, screen.contains("小熊的月亮船"));
        assertTrue(screen.contains("夏日绘本礼盒"));
        // The loading layer is hidden once the pages are shown.
        assertEquals(View.GONE, details.findViewById(R.id.include_loading).getVisibility());

        // Gallery positions 1 to 4 each open a different kind of screen: book info by ISBN,
        // information by number, a mall goods page, and a nested package.
        gallery.performItemClick(null, 1, 0);
        assertEquals("9787500000372", next(BookInfoActivity.class).getStringExtra("ISBN"));
        gallery.performItemClick(null, 2, 0);
        assertEquals("1", next(IMInfoActivity.class).getStringExtra("infoSysNo"));
        gallery.performItemClick(null, 3, 0);
        assertEquals("http://mall.service.example/goods/detail.html?goodsId=1001",
                next(MallCommonH5Activity.class).getStringExtra("url"));
        gallery.performItemClick(null, 4, 0);
        RecommendPackageEntity nested = (RecommendPackageEntity) next(RecommendDetailsActivity.class).getSerializableExtra("package");
        // The nested package is passed as a serialized entity, here with SysNo 2.
        assertEquals(2, nested.getSysNo());
    }

    // ---- package lists

    @Test
    public void packageListsOpenAPackageOrSayItsDataIsBad() {
        Activity normal = Robolectric.buildActivity(RecommendPackageActivity.class).setup().get();
        await(normal, () -> Host.visibleText(normal).contains("旧版书包"));
        String screen = Host.visibleText(normal);
        // Order is checked by position in the visible text; the 晚安故事 package belongs to the
        // audition list, not this one.
        assertTrue(screen.indexOf("夏日亲子共读包") < screen.indexOf("海洋探索包"));
        assertFalse(screen.contains("晚安故事"));
        cell(normal, "夏日亲子共读包").performClick();
        RecommendPackageEntity opened = (RecommendPackageEntity) next(RecommendDetailsActivity.class).getSerializableExtra("package");
        assertEquals(1, opened.getSysNo());
        // A package whose data cannot be opened shows 数据异常 instead of starting the details screen.
        cell(normal, "旧版书包").performClick();
        assertEquals("数据异常", ShadowToast.getTextOfLatestToast());

        // The audition list is a separate screen whose cells open the same details screen.
        Activity audio = Robolectric.buildActivity(AuditionPackageActivity.class).setup().get();
        await(audio, () -> Host.visibleText(audio).contains("爷爷的老房子"));
        assertTrue(Host.visibleText(audio).contains("宝宝听听·晚安故事"));
        cell(audio, "宝宝听听·晚安故事").performClick();
        assertEquals(4, ((RecommendPackageEntity) next(RecommendDetailsActivity.class).getSerializableExtra("package")).getSysNo());
    }

    // ---- post a topic / reply to a post

    @Test
    public void postATopicFromTheBoardPage() throws Exception {
        signIn("10000001");
        // bridge returns the intent the mall page started for result; Host.open launches it as a
        // real screen.
        Activity compose = Host.open(bridge("{\"pageName\":\"FNCPostingViewController\",\"boardId\":\"1\"}"));
        assertEquals("发帖", text(compose, R.id.tv_community_title));
        // Validation runs on each tap, title before content, each with its own toast.
        compose.findViewById(R.id.tv_post).performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.et_post_title)).setText("推荐一本好书");
        compose.findViewById(R.id.tv_post).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.et_post_content)).setText("《海边的灯塔》很适合睡前读");
        compose.findViewById(R.id.tv_post).performClick();
        // The screen finishes only after the server accepts the post.
        await(compose, compose::isFinishing);
        assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        JsonObject post = server.store().find("posts", "Title", "推荐一本好书");
        assertEquals("《海边的灯塔》很适合睡前读", Store.str(post, "Content"));
        // A post without photos is stored with an empty JSON array of pictures.
        assertEquals("[]", Store.str(post, "PvPictures"));
    }

    @Test
    public void photosOfAReplyAreUploadedRemovedAndSentAsImages() throws Exception {
        signIn("10000002");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // A postId instead of a boardId opens the same screen in reply mode, with the title field
        // hidden.
        CommunityActivity compose = (CommunityActivity) Host.open(
                bridge("{\"pageName\":\"FNCPostingViewController\",\"postId\":\"1\"}"));
        assertEquals("回帖", text(compose, R.id.tv_community_title));
        assertEquals(View.GONE, compose.findViewById(R.id.et_post_title).getVisibility());
        RecyclerView strip = (RecyclerView) compose.findViewById(R.id.rv_photo);
        // the soft keyboard closes: the screen grows back and the photo panel shows
        compose.onLayoutChange(compose.findViewById(R.id.rl_root), 0, 0, 480, 1600, 0, 0, 480, 600);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.rl_bottom).getVisibility());
        // Each pick uploads one picture, adding a communityAlbum row for this user.
        String first = addPhoto(compose, strip);
        addPhoto(compose, strip);
        assertEquals("2", text(compose, R.id.tv_photo_indicate_num));
        assertEquals(2, server.store().where("communityAlbum", "FancyId", "10000002").size());
        // Child 1 is the second photo, so the first photo's URL is the one that must remain.
        strip.getChildAt(1).findViewById(R.id.community_photo_delete_img).performClick();
        await(compose, () -> text(compose, R.id.tv_photo_indicate_num).equals("1"));
        assertEquals(1, server.store().where("communityAlbum", "FancyId", "10000002").size());

        ((EditText) compose.findViewById(R.id.et_post_content)).setText("看我们的画");
        compose.findViewById(R.id.tv_post).performClick();
        await(compose, compose::isFinishing);
        assertEquals("回帖成功", ShadowToast.getTextOfLatestToast());
        List<JsonObject> comments = server.store().where("communityComments", "FancyId", "10000002");
        // The remaining photo's URL is appended to the text inside [image] tags.
        assertEquals("看我们的画[image]" + first + "[/image]", Store.str(comments.get(comments.size() - 1), "Content"));
    }

    @Test
    public void aReplyTheServerRefusesCanBeSentAgain() throws Exception {
        signIn("10000002");
        // The server answers this post id with 帖子不存在.
        Activity compose = Host.open(bridge("{\"pageName\":\"FNCPostingViewController\",\"postId\":\"999\"}"));
        ((EditText) compose.findViewById(R.id.et_post_content)).setText("谢谢推荐");
        // Both attempts show the same text, so the toast count, not the latest text, tells the
        // second failure from the first.
        int toasts = ShadowToast.shownToastCount();
        compose.findViewById(R.id.tv_post).performClick();
        await(compose, () -> ShadowToast.shownToastCount() == toasts + 1);
        // A second tap still sends, so a refused reply leaves the button usable.
        compose.findViewById(R.id.tv_post).performClick();
        await(compose, () -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("帖子不存在", ShadowToast.getTextOfLatestToast());
    }

    // ---- reply to a comment

    @Test
    public void replyToACommentNamesItsWriter() throws Exception {
        signIn("10000001");
        // The hint is built from replayToUserName; the saved reply takes ToUser from
        // replayToUserId and CommentId from replayId.
        Activity reply = Host.open(bridge("{\"pageName\":\"FNCCommunityReplyViewController\",\"replayId\":\"1\","
                + "\"replayToUserName\":\"乐乐爸爸\",\"replayToUserId\":\"10000002\"}"));
        EditText content = (EditText) reply.findViewById(R.id.et_reply_content);
        assertEquals("回复乐乐爸爸", content.getHint().toString());
        content.setText("谢谢推荐");
        reply.findViewById(R.id.tv_reply_post).performClick();
        await(reply, reply::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        JsonObject saved = server.store().find("communityReplies", "Content", "谢谢推荐");
        assertEquals("10000002", Store.str(saved, "ToUser"));
        assertEquals("1", Store.str(saved, "CommentId"));
    }

    // ---- activity template page, information channel, the community tab's first-visit guide

    @Test
    public void activityTemplatePagePassesTheUserAndOpensLinksInTheMall() {
        signIn("10000001");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FancyrReaderFragment()).commitNow();
        WebView web = (WebView) host.findViewById(R.id.webView);
        // Compared exactly, so the parameter order keyFrom, fid, token matters; the token is the
        // one signIn stored.
        assertEquals(ApiClient.getActivityTemplateUrl() + "&keyFrom=fsl&fid=10000001&token="
                + FFApp.getInstance().getDqcPrefs().getToken(), shadowOf(web).getLastLoadedUrl());
        // The page's WebViewClient claims the link and opens it in MallCommonH5Activity instead of
        // loading it in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mall.example/activity/9"));
        assertEquals("http://mall.example/activity/9", next(MallCommonH5Activity.class).getStringExtra("url"));
        ((FancyrReaderFragment) shadowOf(web).getJavascriptInterface("mall")).toExchange();
        next(MainActivity.class);
        // toExchange leaves the static FFApp.frescoInitialized set, so the test resets it to keep
        // later tests unaffected.
        assertTrue(FFApp.frescoInitialized);
        FFApp.frescoInitialized = false;
    }

    @Test
    public void informationChannelShowsItsPage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FancyInformationFragment channel = new FancyInformationFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, channel).commitNow();
        // The channel fragment is only checked to create its view and reach the resumed state.
        assertNotNull(channel.getView());
        assertTrue(channel.isResumed());
    }

    @Test
    public void communityGuideShowsTwoStepsOnTheFirstVisitOnly() {
        AppPreferences prefs = FFApp.getInstance().getPreferences();
        // Forcing the flag on makes this visit count as the first.
        prefs.setShowCommunityGuide(true);
        TabsTest.TabHost host = Robolectric.buildActivity(TabsTest.TabHost.class).setup().get();
        CommunityFragment tab = new CommunityFragment();
        // The tab is added hidden and shown in a second commit; the guide popup is looked for
        // after the show.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).hide(tab).commitNow();
        host.getSupportFragmentManager().beginTransaction().show(tab).commitNow();
        PopupWindow guide = shadowOf(FFApp.getInstance()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        // The flag is cleared as soon as the guide shows, so later visits skip it.
        assertFalse(prefs.isShowCommunityGuide());
        View layer = guide.getContentView().findViewById(R.id.ll_community_guide_layer);
        // Step one shows first with step two hidden; one tap switches steps and a second tap
        // dismisses the popup.
        assertEquals(View.GONE, layer.findViewById(R.id.community_guide_two_img).getVisibility());
        layer.performClick();
        assertEquals(View.GONE, layer.findViewById(R.id.community_guide_one_img).getVisibility());
        assertEquals(View.VISIBLE, layer.findViewById(R.id.community_guide_two_img).getVisibility());
        layer.performClick();
        assertFalse(guide.isShowing());
    }

    // ---- helpers

    private JsonObject signIn(String fid) {
        // Stores a server-issued token for this user and uses the same id as both fid and FancyId.
        JsonObject user = server.store().user(fid);
        FFApp.getInstance().getDqcPrefs().setToken(server.store().issueToken(user));
        FFApp.getInstance().getDqcPrefs().setFid(fid);
        FFApp.getInstance().getDqcPrefs().setFancyId(fid);
        return user;
    }

    /** The compose screen a community page asks for through the mall bridge. */
    private static Intent bridge(String json) {
        // Opens a mall page, takes its mall JavaScript interface and calls gotoAppPage with JSON
        // naming the page and its parameters.
        MallCommonH5Activity page = MallTest.open("http://community-test.example/w/post/PostList?boardId=1");
        MallCommonH5Activity mall = (MallCommonH5Activity) shadowOf(MallTest.web(page)).getJavascriptInterface("mall");
        mall.gotoAppPage(json);
        // Lets the bridge call run for 50 ms before the started intent is read.
        Host.waitFor(() -> false, 50);
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    /** Picks a photo from the gallery through the strip's add tile; returns the URL it was uploaded to. */
    private String addPhoto(final CommunityActivity compose, final RecyclerView strip) throws Exception {
        // The last strip item is the add tile, so before - 1 is its index and a new photo makes
        // the count before + 1.
        final int before = strip.getAdapter().getItemCount();
        // Children are bound asynchronously; clicking before they exist would hit a missing view.
        Host.waitFor(() -> strip.getChildCount() == before, 1000);
        strip.getChildAt(before - 1).findViewById(R.id.community_photo_img).performClick();
        // Confirming the dialog chooses the gallery, which must start an ACTION_PICK for result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent gallery = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picture = new File(compose.getCacheDir(), "drawing" + before + ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A real 40 by 30 JPEG is written so the screen can decode and upload it.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Set before the result so the provider's query returns this file.
        MediaStoreStandIn.path = picture.getPath();
        shadowOf(compose).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(before))));
        await(compose, () -> strip.getAdapter().getItemCount() == before + 1);
        List<JsonObject> album = server.store().table("communityAlbum");
        // The newest communityAlbum row holds the URL this upload was stored under.
        return Store.str(album.get(album.size() - 1), "Url");
    }

    /** The device's media store as a gallery pick reads it: the picked file, and 3 s for a video. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so it is shared by every query and every test; each pick must set it first.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns exactly one row with the requested columns: the duration column gets 3000
            // and every other column gets path.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = projection[i].equals(MediaStore.Video.Media.DURATION) ? (Object) 3000L : path;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports image/jpeg for every URI, video URIs included.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns null and delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Works for any CourseEntity, so features, topics and media all get the same colours.
     */
    private static <T extends cn.dorreza.library.model.CourseEntity> T colours(T entity) {
        entity.setTextColour("#333333");
        entity.setBackgroundColour("#FFF6E0");
        return entity;
    }

    private static CourseFeatures.ItemsEntity feature(String pagination, String description) {
        CourseFeatures.ItemsEntity item = new CourseFeatures.ItemsEntity();
        item.setPagination(pagination);
        item.setDescription(description);
        item.setPicture("img/feature.png");
        return item;
    }

    /**
     * The right answers are stored as one inner list of choice SNs; each choice's text is 选项
     * followed by its SN.
     */
    private static CourseTopics.ItemsEntity question(String text, String showType, List<String> answer, String... sns) {
        CourseTopics.ItemsEntity item = new CourseTopics.ItemsEntity();
        item.setQuestion(text);
        item.setShowType(showType);
        List<CourseTopics.ItemsEntity.ChoicesEntity> choices = new ArrayList<CourseTopics.ItemsEntity.ChoicesEntity>();
        for (String sn : sns) {
            CourseTopics.ItemsEntity.ChoicesEntity choice = new CourseTopics.ItemsEntity.ChoicesEntity();
            choice.setSN(sn);
            choice.setDesc("选项" + sn);
            choices.add(choice);
        }
        item.setChoices(choices);
        List<List<String>> answers = new ArrayList<List<String>>();
        answers.add(new ArrayList<String>(answer));
        item.setAnswer(answers);
        return item;
    }

    private static void choose(GridView grid, int position) {
        // Uses the grid child at that index, so it is only right while every choice is laid out.
        grid.getChildAt(position).findViewById(R.id.topics_top).performClick();
    }

    private static RecommendPackageEntity packageEntity(int sysNo) {
        RecommendPackageEntity entity = new RecommendPackageEntity();
        entity.setSysNo(sysNo);
        entity.setHomePictures(Arrays.asList("img/package-home.png"));
        entity.setBackgroundPictures(Arrays.asList("img/package-bg.png"));
        return entity;
    }

    private static File photo(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A few bytes only; the tests never decode this file.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        out.close();
        return file;
    }

    /** The clickable cell (list row part) that shows the given title. */
    private static View cell(Activity activity, String title) {
        // Fails with the missing title if no TextView shows exactly that text.
        View label = find(activity.getWindow().getDecorView(), title);
        assertNotNull("no " + title, label);
        View v = label;
        // Climbs parents until one has a click listener, so a label inside a list row resolves to
        // its clickable row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View find(View root, String text) {
        // Depth-first in child order; the first TextView whose whole text equals the title wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void await(Activity a, Callable<Boolean> condition) {
        // Waits up to 5000 ms and, on timeout, fails with the screen's visible text to show what
        // was there.
        if (!Host.waitFor(condition, 5000)) {
            throw new AssertionError("timed out; the screen shows:\n" + Host.visibleText(a));
        }
    }

    /** The next screen the app starts (waiting for its requests), which must be of the given class. */
    private static Intent next(Class<?> screen) {
        // A one-element array lets the lambda keep the intent it took from the queue.
        final Intent[] started = new Intent[1];
        // Polls the application's started-activity queue, which waitFor keeps stepping while the
        // screen's requests complete.
        Host.waitFor(() -> (started[0] = shadowOf(FFApp.getInstance()).getNextStartedActivity()) != null, 5000);
        Intent intent = started[0];
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        // Matched by class name, so a different screen started first fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
