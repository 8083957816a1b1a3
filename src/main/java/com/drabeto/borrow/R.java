package com.drabeto.borrow;

public final class R {
	
	public static final class style {
		public static final int AlertActivity_AlertStyle = 0x7f070001;
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070002;
		public static final int CardView = 0x7f070003;
		public static final int CardView_Dark = 0x7f070004;
		public static final int CardView_Light = 0x7f070005;
		public static final int DialogAnimation = 0x7f070006;
		public static final int ImageDialog = 0x7f070007;
		public static final int JK_Animation_SlidingBack = 0x7f070008;
		public static final int LoadingProgressBar = 0x7f070009;
		public static final int MallPopupAnimation = 0x7f07000a;
		public static final int PopupAnimation = 0x7f07000b;
		public static final int PopupFadeAnimation = 0x7f07000c;
		public static final int Popup_Animation_Alpha = 0x7f07000d;
		public static final int bookRatingBar = 0x7f07000e;
		public static final int cbx_answer_style = 0x7f07000f;
		public static final int cbx_style = 0x7f070010;
		public static final int cityLocatingProgressStyle = 0x7f070011;
		public static final int city_hot_header = 0x7f070012;
		public static final int commentRatingBar = 0x7f070013;
		public static final int dialog = 0x7f070014;
		public static final int dialogFullScreen = 0x7f070015;
		public static final int dlg_request_style = 0x7f070016;
		public static final int foodRatingBar = 0x7f070017;
		public static final int list_style = 0x7f070018;
		public static final int ng_btn_style = 0x7f070019;
		public static final int record_rg_btn_style = 0x7f07001a;
		public static final int rg_btn_style = 0x7f07001b;
		public static final int rg_cate_btn_style = 0x7f07001c;
		public static final int rg_page_btn_style = 0x7f07001d;
		public static final int rg_product_btn_style = 0x7f07001e;
		public static final int rg_search_btn_style = 0x7f07001f;
		public static final int rg_top_btn_style = 0x7f070020;
		public static final int rg_top_btn_style_2 = 0x7f070021;
		public static final int roomRatingBar = 0x7f070022;
		public static final int translucent = 0x7f070023;
		public static final int ui_parent_Wrap = 0x7f070024;
	}

	public static final class styleable {

		public static final int TagCloudView_tcvBackground = 0;
		public static final int TagCloudView_tcvItemBorderVertical = 5;
		public static final int TagCloudView_tcvItemBorderHorizontal = 6;
		public static final int TagCloudView_tcvBorderItem = 4;
		public static final int TagCloudView_tcvTextSize = 3;
		public static final int TagCloudView_tcvCanTagClick = 12;
		public static final int TagCloudView_tcvRightResId = 11;
		public static final int TagCloudView_tcvShowRightImg = 9;
		public static final int TagCloudView_tcvEndText = 10;
		public static final int TagCloudView_tcvTextColor = 1;
		public static final int TagCloudView_tcvTagResId = 13;
		public static final int TagCloudView_tcvBorder = 2;
		public static final int TagCloudView_tcvShowEndText = 8;
		public static final int TagCloudView_tcvSingleLine = 7;
		public static final int[] TagCloudView = {
				0x7f01009c, 0x7f01009d,
				0x7f01009e, 0x7f01009f,
				0x7f0100a0, 0x7f0100a1,
				0x7f0100a2, 0x7f0100a3,
				0x7f0100a4, 0x7f0100a5,
				0x7f0100a6, 0x7f0100a7,
				0x7f0100a8, 0x7f0100a9
		};

		public static final int TagFlowLayout_auto_select_effect = 0;
		public static final int TagFlowLayout_max_select = 1;

		public static final int[] TagFlowLayout = {0x7f0100aa,
				0x7f0100ab};
		
		public static final int[] SpiderView = { 
			0x7f010090, 0x7f010091, 0x7f010092,
			0x7f010093, 0x7f010094,
			0x7f010095, 0x7f010096,
			0x7f010097, 0x7f010098,
			0x7f010099,
			0x7f01009a,
			0x7f01009b};
		public static final int SpiderView_angleCount = 0;
		public static final int SpiderView_hierarchyCount = 1;
		public static final int SpiderView_maxScore = 2;
		public static final int SpiderView_spiderLineColor = 3;
		public static final int SpiderView_spiderLineWidth = 4;
		public static final int SpiderView_averageScoreColor = 5;
		public static final int SpiderView_averageScoreStrokeColor = 6;
		public static final int SpiderView_scoreStrokeWidth = 7;
		public static final int SpiderView_personalScoreColor = 8;
		public static final int SpiderView_personalScoreColorScoreStrokeColor = 9;
		public static final int SpiderView_personalScoreColorScoreStrokeWidth = 10;
		public static final int SpiderView_disableScoreStroke = 11;
		 

		public static final int TextViewExpandableAnimation_tvea_expandLines = 0;
		public static final int TextViewExpandableAnimation_tvea_shrinkBitmap = 1;
		public static final int TextViewExpandableAnimation_tvea_expandBitmap = 2;
		public static final int TextViewExpandableAnimation_tvea_textStateColor = 3;
		public static final int TextViewExpandableAnimation_tvea_textContentColor = 4;
		public static final int TextViewExpandableAnimation_tvea_textContentSize = 5;
		public static final int TextViewExpandableAnimation_tvea_textShrink = 6;
		public static final int TextViewExpandableAnimation_tvea_textExpand = 7;

		public static final int[] TextViewExpandableAnimation = {
				0x7f0100ac, 0x7f0100ad,
				0x7f0100ae, 0x7f0100af,
				0x7f0100b0, 0x7f0100b1,
				0x7f0100b2, 0x7f0100b3 };

		public static final int VerticalSeekBar_seekBarRotation = 0;
		public static final int[] VerticalSeekBar = { 0x7f0100ba };
		
		public static final int RecordProgressBar_rpb_backgroundColor = 0;
		public static final int RecordProgressBar_rpb_runningColor = 1;
		public static final int RecordProgressBar_rpb_cancelColor = 2;
		public static final int RecordProgressBar_rpb_timeLength = 3;
		public static final int[] RecordProgressBar = {
				0x7f01007e, 0x7f01007f,
				0x7f010080, 0x7f010081 };
		
		public static final int PullScrollView_header = 0;
		public static final int PullScrollView_headerHeight = 1;
		public static final int PullScrollView_headerVisibleHeight = 2;
		public static final int[] PullScrollView = { 0x7f010068,
				0x7f010069, 0x7f01006a };
		
		public static final int MovieRecorderView_is_open_camera = 0;
		public static final int MovieRecorderView_record_max_time = 1;
		public static final int MovieRecorderView_video_width = 2;
		public static final int MovieRecorderView_video_height = 3;
		public static final int[] MovieRecorderView = {
				0x7f01005a, 0x7f01005b, 0x7f01005c,
				0x7f01005d };

		public static final int MultiViewPager_android_maxWidth = 0;
		public static final int MultiViewPager_android_maxHeight = 1;
		public static final int MultiViewPager_matchChildWidth = 2;
		public static final int[] MultiViewPager = { android.R.attr.maxWidth,
				android.R.attr.maxHeight, 0x7f01005e };

		public static final int CoverFlow_coverage = 0;
		public static final int CoverFlow_unselectedScale = 1;
		public static final int[] CoverFlow = { 0x7f010032,
				0x7f010033 };
		
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_layoutManager = 1;
		public static final int RecyclerView_spanCount = 2;
		public static final int RecyclerView_reverseLayout = 3;
		public static final int RecyclerView_stackFromEnd = 4;
		public static final int[] RecyclerView = { android.R.attr.orientation,
				0x7f010082, 0x7f010083, 0x7f010084,
				0x7f010085 };
		
		public static final int wheelview_dividerColor = 4;

		public static final int wheelview_gravity = 0;
		public static final int wheelview_textSize = 1;
		public static final int wheelview_textColorOut = 2;
		public static final int wheelview_textColorCenter = 3;

		public static final int[] wheelview = { 0x7f0100c0, 0x7f0100c1,
				0x7f0100c2, 0x7f0100c3,
				0x7f0100c4

		};
		
		 
		public static final int dashedline_lineColor = 0;

		public static final int[] dashedline = { 0x7f0100bf };
		
		 
		
		public static final int GenericDraweeView_fadeDuration = 0;
		public static final int GenericDraweeView_viewAspectRatio = 1;
		public static final int GenericDraweeView_placeholderImage = 2;
		public static final int GenericDraweeView_placeholderImageScaleType = 3;
		public static final int GenericDraweeView_retryImage = 4;
		public static final int GenericDraweeView_retryImageScaleType = 5;
		public static final int GenericDraweeView_failureImage = 6;
		public static final int GenericDraweeView_failureImageScaleType = 7;
		public static final int GenericDraweeView_progressBarImage = 8;
		public static final int GenericDraweeView_progressBarImageScaleType = 9;
		public static final int GenericDraweeView_progressBarAutoRotateInterval = 10;
		public static final int GenericDraweeView_actualImageScaleType = 11;
		public static final int GenericDraweeView_backgroundImage = 12;
		public static final int GenericDraweeView_overlayImage = 13;
		public static final int GenericDraweeView_pressedStateOverlayImage = 14;
		public static final int GenericDraweeView_roundAsCircle = 15;
		public static final int GenericDraweeView_roundedCornerRadius = 16;
		public static final int GenericDraweeView_roundTopLeft = 17;
		public static final int GenericDraweeView_roundTopRight = 18;
		public static final int GenericDraweeView_roundBottomRight = 19;
		public static final int GenericDraweeView_roundBottomLeft = 20;
		public static final int GenericDraweeView_roundWithOverlayColor = 21;
		public static final int GenericDraweeView_roundingBorderWidth = 22;
		public static final int GenericDraweeView_roundingBorderColor = 23;
		
		public static final int[] GenericDraweeView = { 0x7f010042,
				0x7f010043, 0x7f010044,
				0x7f010045, 0x7f010046,
				0x7f010047, 0x7f010048,
				0x7f010049, 0x7f01004a,
				0x7f01004b,
				0x7f01004c,
				0x7f01004d, 0x7f01004e,
				0x7f01004f, 0x7f010050,
				0x7f010051, 0x7f010052,
				0x7f010053, 0x7f010054,
				0x7f010055, 0x7f010056,
				0x7f010057, 0x7f010058,
				0x7f010059 };
		
		public static final int PullToRefresh_ptrRefreshableViewBackground = 0;

		public static final int PullToRefresh_ptrHeaderBackground = 1;

		public static final int PullToRefresh_ptrHeaderTextColor = 2;

		public static final int PullToRefresh_ptrHeaderSubTextColor = 3;

		public static final int PullToRefresh_ptrMode = 4;

		public static final int PullToRefresh_ptrShowIndicator = 5;

		public static final int PullToRefresh_ptrDrawable = 6;

		public static final int PullToRefresh_ptrDrawableStart = 7;

		public static final int PullToRefresh_ptrDrawableEnd = 8;

		public static final int PullToRefresh_ptrOverScroll = 9;

		public static final int PullToRefresh_ptrHeaderTextAppearance = 10;

		public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;

		public static final int PullToRefresh_ptrAnimationStyle = 12;

		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;

		public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;

		public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;

		public static final int PullToRefresh_ptrAdapterViewBackground = 16;

		public static final int PullToRefresh_ptrDrawableTop = 17;

		public static final int PullToRefresh_ptrDrawableBottom = 18;
		public static final int[] PullToRefresh = {
				0x7f01006b,
				0x7f01006c, 0x7f01006d,
				0x7f01006e, 0x7f01006f,
				0x7f010070, 0x7f010071,
				0x7f010072, 0x7f010073,
				0x7f010074, 0x7f010075,
				0x7f010076, 0x7f010077,
				0x7f010078,
				0x7f010079,
				0x7f01007a,
				0x7f01007b, 0x7f01007c,
				0x7f01007d };
		
		public static final int ExpandableTextView_maxCollapsedLines = 0;

		public static final int ExpandableTextView_animDuration = 1;

		public static final int ExpandableTextView_animAlphaStart = 2;

		public static final int ExpandableTextView_expandDrawable = 3;

		public static final int ExpandableTextView_collapseDrawable = 4;

		public static final int[] ExpandableTextView = {
				0x7f01003d, 0x7f01003e,
				0x7f01003f, 0x7f010040,
				0x7f010041 };
		
		public static final int CircularProgressBar_cpb_progress = 0;

		public static final int CircularProgressBar_cpb_progressbar_color = 1;

		public static final int CircularProgressBar_cpb_background_progressbar_color = 2;

		public static final int CircularProgressBar_cpb_progressbar_width = 3;

		public static final int CircularProgressBar_cpb_background_progressbar_width = 4;

		public static final int[] CircularProgressBar = { 0x7f01002d,
				0x7f01002e,
				0x7f01002f,
				0x7f010030,
				0x7f010031 };
		
		public static final int CircularLayout_circularSpacing = 0;

		public static final int[] CircularLayout = { 0x7f01002c };
		
		public static final int CircleIndicator_ci_width = 0;
		public static final int CircleIndicator_ci_height = 1;
		public static final int CircleIndicator_ci_margin = 2;
		public static final int CircleIndicator_ci_animator = 3;
		public static final int CircleIndicator_ci_animator_reverse = 4;
		public static final int CircleIndicator_ci_drawable = 5;
		public static final int CircleIndicator_ci_drawable_unselected = 6;
		public static final int CircleIndicator_ci_orientation = 7;
		public static final int CircleIndicator_ci_gravity = 8;
		public static final int[] CircleIndicator = { 0x7f010023,
				0x7f010024, 0x7f010025, 0x7f010026,
				0x7f010027, 0x7f010028,
				0x7f010029, 0x7f01002a,
				0x7f01002b, };
		
		public static final int CircleImageView_border_width = 0;

		public static final int CircleImageView_border_color = 1;

		public static final int[] CircleImageView = { 0x7f010021,
				0x7f010022 };
		
		public static final int CardView_cardBackgroundColor = 0;

		public static final int CardView_cardCornerRadius = 1;

		public static final int CardView_cardElevation = 2;

		public static final int CardView_cardMaxElevation = 3;

		public static final int CardView_cardUseCompatPadding = 4;

		public static final int CardView_cardPreventCornerOverlap = 5;

		public static final int CardView_contentPadding = 6;

		public static final int CardView_contentPaddingLeft = 7;

		public static final int CardView_contentPaddingRight = 8;

		public static final int CardView_contentPaddingTop = 9;

		public static final int CardView_contentPaddingBottom = 10;

		public static final int[] CardView = { 0x7f010016,
				0x7f010017, 0x7f010018,
				0x7f010019, 0x7f01001a,
				0x7f01001b, 0x7f01001c,
				0x7f01001d, 0x7f01001e,
				0x7f01001f, 0x7f010020 };

		public static final int CBAlignTextView_punctuationConvert = 0;

		public static final int[] CBAlignTextView = { 0x7f010013 };

		public static final int AlignTextView_align = 0;
		public static final int[] AlignTextView = {
				0x7f010001
		};
		
		public static final int BannerLayoutStyle_selectedIndicatorColor = 0;
		public static final int BannerLayoutStyle_unSelectedIndicatorColor = 1;
		public static final int BannerLayoutStyle_indicatorShape = 2;
		public static final int BannerLayoutStyle_selectedIndicatorHeight = 3;
		public static final int BannerLayoutStyle_selectedIndicatorWidth = 4;
		public static final int BannerLayoutStyle_unSelectedIndicatorHeight = 5;
		public static final int BannerLayoutStyle_unSelectedIndicatorWidth = 6;
		public static final int BannerLayoutStyle_indicatorPosition = 7;
		public static final int BannerLayoutStyle_indicatorSpace = 8;
		public static final int BannerLayoutStyle_indicatorMargin = 9;
		public static final int BannerLayoutStyle_autoPlayDuration = 10;
		public static final int BannerLayoutStyle_scrollDuration = 11;
		public static final int BannerLayoutStyle_isAutoPlay = 12;
		public static final int BannerLayoutStyle_defaultImage = 13;

		public static final int[] BannerLayoutStyle = {
				0x7f010002, 0x7f010003,
				0x7f010004, 0x7f010005,
				0x7f010006, 0x7f010007,
				0x7f010008, 0x7f010009,
				0x7f01000a, 0x7f01000b,
				0x7f01000c, 0x7f01000d,
				0x7f01000e, 0x7f01000f
		};

		public static final int BlurredImageView_radius = 0;
		public static final int BlurredImageView_downSampling = 1;
		public static final int BlurredImageView_keepOriginal = 2;
		public static final int[] BlurredImageView = {
				0x7f010010,
				0x7f010011,
				0x7f010012
		};
		
		public static final int XRefreshView_isHeightMatchParent = 0;
		public static final int XRefreshView_isWidthMatchParent = 1;
		public static final int XRefreshView_autoRefresh = 2;
		public static final int XRefreshView_autoLoadMore = 3;

		public static final int[] XRefreshView = {0x7f0100bb, 0x7f0100bc, 0x7f0100bd, 0x7f0100be};

		public static final int MyProgressBar_progress = 0;
		public static final int MyProgressBar_max = 1;
		public static final int MyProgressBar_background_color = 2;
		public static final int MyProgressBar_progress_color = 3;
		public static final int MyProgressBar_progress_end_color = 4;
		public static final int MyProgressBar_secondary_progress_color = 5;
		public static final int MyProgressBar_stroke_width = 6;
		public static final int MyProgressBar_paint_style = 7;
		public static final int MyProgressBar_start_location = 8;
		public static final int[] MyProgressBar = {
				0x7f01005f,
				0x7f010060,
				0x7f010061,
				0x7f010062,
				0x7f010063,
				0x7f010064,
				0x7f010065,
				0x7f010066,
				0x7f010067
		};
		
		public static final int TwoWayGalleryGallery_flingAllow = 0;
		public static final int TwoWayGalleryGallery_autoCycle = 1;
		public static final int TwoWayGalleryGallery_animationDuration = 2;
		public static final int TwoWayGalleryGallery_spacing = 3;
		public static final int TwoWayGalleryGallery_unselectedAlpha = 4;
		public static final int TwoWayGalleryGallery_gorientation = 5;
		public static final int TwoWayGalleryGallery_gravity = 6;

		public static final int[] TwoWayGalleryGallery = { 
				0x7f0100b4,
				0x7f0100b5,
				0x7f0100b6,
				0x7f0100b7,
				0x7f0100b8,
				0x7f0100b9,
				0x7f0100c0
		};
		
		public static final int SlidingMenu_aboveTouchMode = 0x00000004;
		public static final int SlidingMenu_behindFadeDegree = 0x00000009;
		public static final int SlidingMenu_behindFadeEnabled = 0x00000008;
		public static final int SlidingMenu_behindOffset = 0x00000002;
		public static final int SlidingMenu_behindScrollScale = 0x00000003;
		public static final int SlidingMenu_behindTouchMode = 0x00000005;
		public static final int SlidingMenu_shadowDrawable = 0x00000006;
		public static final int SlidingMenu_shadowWidth = 0x00000007;
		public static final int SlidingMenu_viewAbove = 0x00000000;
		public static final int SlidingMenu_viewBehind = 0x00000001;
		
		public static final int[] SlidingMenu = new int[] { 0x7f010086, 0x7f010087, 0x7f010088,
				0x7f010089, 0x7f01008a, 0x7f01008b, 0x7f01008c, 0x7f01008d,
				0x7f01008e, 0x7f01008f };
		
		public static final int DropDownMenu_ddunderlineColor = 0x00000000;
		public static final int DropDownMenu_dddividerColor = 0x00000001;
		public static final int DropDownMenu_ddtextSelectedColor = 0x00000002;
		public static final int DropDownMenu_ddtextUnselectedColor = 0x00000003;
		public static final int DropDownMenu_ddmenuBackgroundColor = 0x00000004;
		public static final int DropDownMenu_ddmaskColor = 0x00000005;
		public static final int DropDownMenu_ddmenuTextSize = 0x00000006;
		public static final int DropDownMenu_ddmenuSelectedIcon = 0x00000007;
		public static final int DropDownMenu_ddmenuUnselectedIcon = 0x00000008;
		
		public static final int[] DropDownMenu = new int[] { 0x7f010034, 0x7f010035, 0x7f010036,
				0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b,
				0x7f01003c };
		
		public static final int CameraPreviewView_cpv_focusDrawable = 0x00000000;
		public static final int CameraPreviewView_cpv_indicatorDrawable = 0x00000001;
		
		public static final int[] CameraPreviewView = new int[] { 0x7f010014, 0x7f010015 };
		
	}
}
