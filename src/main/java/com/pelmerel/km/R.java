package com.pelmerel.km;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050002;
        public static final int gray=0x7f050001;
        public static final int white=0x7f050000;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int book_preview_button=0x7f020001;
        public static final int book_preview_button_normal=0x7f020002;
        public static final int book_preview_button_selected=0x7f020003;
        public static final int buy_now_button=0x7f020004;
        public static final int buy_now_button_normal=0x7f020005;
        public static final int buy_now_button_selected=0x7f020006;
        public static final int close_button=0x7f020007;
        public static final int close_button_normal=0x7f020008;
        public static final int close_button_selected=0x7f020009;
        public static final int default_thumbnail=0x7f02000a;
        public static final int delete_button=0x7f02000b;
        public static final int delete_button_normal=0x7f02000c;
        public static final int delete_button_selected=0x7f02000d;
        public static final int download_button=0x7f02000e;
        public static final int download_button_disabled=0x7f02000f;
        public static final int download_button_normal=0x7f020010;
        public static final int download_button_selected=0x7f020011;
        public static final int download_for_free_button=0x7f020012;
        public static final int download_for_free_button_normal=0x7f020013;
        public static final int download_for_free_button_selected=0x7f020014;
        public static final int email_button_normal=0x7f020015;
        public static final int english_button=0x7f020016;
        public static final int english_button_normal=0x7f020017;
        public static final int english_button_selected=0x7f020018;
        public static final int facebook_button_normal=0x7f020019;
        public static final int facebook_icon=0x7f02001a;
        public static final int ic_launcher=0x7f02001b;
        public static final int language_bar_bootom_line=0x7f02001c;
        public static final int my_library_button=0x7f02001d;
        public static final int my_library_button_normal=0x7f02001e;
        public static final int my_library_button_selected=0x7f02001f;
        public static final int navigation_bar_background=0x7f020020;
        public static final int page_index_button_normal=0x7f020021;
        public static final int preview_background=0x7f020022;
        public static final int rating_button=0x7f020023;
        public static final int rating_button_normal=0x7f020024;
        public static final int rating_button_selected=0x7f020025;
        public static final int read_now_button=0x7f020026;
        public static final int read_now_button_normal=0x7f020027;
        public static final int read_now_button_selected=0x7f020028;
        public static final int search_bar_background=0x7f020029;
        public static final int search_bar_search_icon=0x7f02002a;
        public static final int search_cancel_button=0x7f02002b;
        public static final int search_cancel_button_normal=0x7f02002c;
        public static final int search_cancel_button_selected=0x7f02002d;
        public static final int setting_button=0x7f02002e;
        public static final int setting_button_normal=0x7f02002f;
        public static final int setting_button_selected=0x7f020030;
        public static final int share_option_background=0x7f020031;
        public static final int share_option_normal_background=0x7f020032;
        public static final int share_option_selected_background=0x7f020033;
        public static final int share_this_rating_button=0x7f020034;
        public static final int share_this_rating_button_normal=0x7f020035;
        public static final int share_this_rating_button_selected=0x7f020036;
        public static final int spanish_button=0x7f020037;
        public static final int spanish_button_normal=0x7f020038;
        public static final int spanish_button_selected=0x7f020039;
        public static final int splash=0x7f02003a;
        public static final int store_button=0x7f02003b;
        public static final int store_button_normal=0x7f02003c;
        public static final int store_button_selected=0x7f02003d;
        public static final int twitter_button_normal=0x7f02003e;
    }
    public static final class id {
        public static final int CurlCoverView=0x7f06001b;
        public static final int OptionsRelativeLayout=0x7f060030;
        public static final int RelativeLayout=0x7f060000;
        public static final int backgroundLinearLayout=0x7f06002b;
        public static final int backgroundRelativeLayout=0x7f060007;
        public static final int baseLayout=0x7f060034;
        public static final int buyAndReadButton=0x7f060005;
        public static final int closeButton=0x7f06002e;
        public static final int curlRelativeLayout=0x7f06001d;
        public static final int curlView=0x7f06001e;
        public static final int deleteButton=0x7f060025;
        public static final int descriptionTextView=0x7f060004;
        public static final int eMailButton=0x7f060033;
        public static final int facebookButton=0x7f060032;
        public static final int languageTabBarBottomLineImageView=0x7f060011;
        public static final int languageTabBarCenterReferenceView=0x7f060010;
        public static final int languageTabBarEnglishButton=0x7f060012;
        public static final int languageTabBarRelativeLayout=0x7f06000f;
        public static final int languageTabBarSpanishButton=0x7f060013;
        public static final int lineImageView=0x7f06002f;
        public static final int listView=0x7f060015;
        public static final int listViewLoadingProgressBar=0x7f060016;
        public static final int listViewRelativeLayout=0x7f060014;
        public static final int navigationBarLibraryButton=0x7f060009;
        public static final int navigationBarRelativeLayout=0x7f060008;
        public static final int navigationBarSettingButton=0x7f06000a;
        public static final int navigationBarStoreButton=0x7f06002c;
        public static final int navigationBarTitleTextView=0x7f06000b;
        public static final int pagingRelativeLayout=0x7f06001f;
        public static final int previewBackgroundImageView=0x7f060018;
        public static final int previewButton=0x7f060006;
        public static final int previewCloseButton=0x7f060019;
        public static final int previewCurlView=0x7f06001a;
        public static final int previewProgressBar=0x7f06001c;
        public static final int previewRelativeLayout=0x7f060017;
        public static final int progressBar=0x7f060023;
        public static final int progressBarRelativeLayout=0x7f060022;
        public static final int rateTextView=0x7f060003;
        public static final int rating1Button=0x7f060026;
        public static final int rating2Button=0x7f060027;
        public static final int rating3Button=0x7f060028;
        public static final int rating4Button=0x7f060029;
        public static final int rating5Button=0x7f06002a;
        public static final int scrollLinearLayout=0x7f060021;
        public static final int scrollView=0x7f060020;
        public static final int searchBarCancelButton=0x7f06000e;
        public static final int searchBarEditText=0x7f06000d;
        public static final int searchBarLinearLayout=0x7f06000c;
        public static final int shareThisRatingButton=0x7f060024;
        public static final int thumbnailView=0x7f060001;
        public static final int titleRelativeLayout=0x7f06002d;
        public static final int titleTextView=0x7f060002;
        public static final int twitterButton=0x7f060031;
    }
    public static final class layout {
        public static final int bookstore_list_view_cell=0x7f030000;
        public static final int bookstore_screen=0x7f030001;
        public static final int curl_view_screen=0x7f030002;
        public static final int my_library_list_view_cell=0x7f030003;
        public static final int my_library_screen=0x7f030004;
        public static final int share_rating_screen=0x7f030005;
        public static final int splash_screen=0x7f030006;
        public static final int viewport_screen=0x7f030007;
    }
    public static final class string {
        public static final int android_test_canceled=0x7f040003;
        public static final int android_test_item_unavailable=0x7f040005;
        public static final int android_test_purchased=0x7f040004;
        public static final int android_test_refunded=0x7f040006;
        public static final int app_name=0x7f040000;
        public static final int billing_not_supported_message=0x7f040008;
        public static final int billing_not_supported_title=0x7f040007;
        public static final int cannot_connect_message=0x7f04000a;
        public static final int cannot_connect_title=0x7f040009;
        public static final int com_privorix_km_test_pid001=0x7f040001;
        public static final int com_privorix_km_test_pid002=0x7f040002;
        public static final int help_url=0x7f04000d;
        public static final int learn_more=0x7f04000c;
        public static final int restoring_transactions=0x7f04000b;
    }
}
