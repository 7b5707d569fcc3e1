package com.welnemex.spectro;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bootsplash_background = 0x7f060021;

    public static int ic_launcher_background = 0x7f06007c;

    public static int notification = 0x7f06030b;

    public static int splashBackgroundColor = 0x7f060320;
  }

  public static final class drawable {
    private drawable() {}

    public static int autofill_inline_suggestion_chip_background = 0x7f080079;

    public static int bootsplash_logo = 0x7f08007c;

    public static int ic_launcher_background = 0x7f080101;

    public static int ic_notification = 0x7f08010a;

    public static int node_modules_openspacelabs_reactnativezoomableview_src_assets_pin = 0x7f080197;

    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 0x7f080198;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080199;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08019a;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08019b;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08019c;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08019d;

    public static int rn_edit_text_material = 0x7f0801af;

    public static int splash_background = 0x7f0801b1;

    public static int splash_background_from_build = 0x7f0801b2;

    public static int src_components_librarymanager_res_images_onboarding_01 = 0x7f0801b3;

    public static int src_components_librarymanager_res_images_onboarding_02 = 0x7f0801b4;

    public static int src_components_librarymanager_res_images_onboarding_03 = 0x7f0801b5;

    public static int src_components_librarymanager_res_images_onboarding_04 = 0x7f0801b6;

    public static int src_components_librarymanager_res_images_onboarding_05 = 0x7f0801b7;

    public static int src_ncsnavigator_components_colorwheel__tempassets_picker = 0x7f0801b8;

    public static int src_ncsnavigator_components_colorwheel__tempassets_temp_bg_color_wheel = 0x7f0801b9;

    public static int src_res_img_akzo_akzo = 0x7f0801ba;

    public static int src_res_img_blue_tile = 0x7f0801bb;

    public static int src_res_img_chromachecker_icon = 0x7f0801bc;

    public static int src_res_img_colormatch_icon = 0x7f0801bd;

    public static int src_res_img_colormuse_cm3logo = 0x7f0801be;

    public static int src_res_img_colormuse_colormusebyvariable = 0x7f0801bf;

    public static int src_res_img_colormuse_colormusebyvariable_vert = 0x7f0801c0;

    public static int src_res_img_colormuse_colormusepantone = 0x7f0801c1;

    public static int src_res_img_compare_icon = 0x7f0801c2;

    public static int src_res_img_connection_bluetooth = 0x7f0801c3;

    public static int src_res_img_connection_buttons = 0x7f0801c4;

    public static int src_res_img_connection_color_muse_2 = 0x7f0801c5;

    public static int src_res_img_connection_devices = 0x7f0801c6;

    public static int src_res_img_connection_finger = 0x7f0801c7;

    public static int src_res_img_connection_muselinebasic = 0x7f0801c8;

    public static int src_res_img_connection_spectro_1 = 0x7f0801c9;

    public static int src_res_img_connection_spectrolinebasic = 0x7f0801ca;

    public static int src_res_img_coord_analogous = 0x7f0801cb;

    public static int src_res_img_coord_complementary = 0x7f0801cc;

    public static int src_res_img_coord_split_complementary = 0x7f0801cd;

    public static int src_res_img_coord_tetradic = 0x7f0801ce;

    public static int src_res_img_coord_triadic = 0x7f0801cf;

    public static int src_res_img_custom_match_tab_icon = 0x7f0801d0;

    public static int src_res_img_devices_cm1v2 = 0x7f0801d1;

    public static int src_res_img_devices_cm3 = 0x7f0801d2;

    public static int src_res_img_devices_color_muse = 0x7f0801d3;

    public static int src_res_img_devices_color_muse_menu_icon = 0x7f0801d4;

    public static int src_res_img_devices_color_muse_pro = 0x7f0801d5;

    public static int src_res_img_devices_color_muse_pro_calibratedark = 0x7f0801d6;

    public static int src_res_img_devices_color_muse_pro_dark = 0x7f0801d7;

    public static int src_res_img_devices_colorsnap_match = 0x7f0801d8;

    public static int src_res_img_devices_colorsnap_match_pro = 0x7f0801d9;

    public static int src_res_img_devices_colorsnap_match_pro_line = 0x7f0801da;

    public static int src_res_img_devices_gen1_arrow = 0x7f0801db;

    public static int src_res_img_devices_gen1_devs = 0x7f0801dc;

    public static int src_res_img_devices_gen1_devs_short = 0x7f0801dd;

    public static int src_res_img_devices_gen1_glow = 0x7f0801de;

    public static int src_res_img_devices_gen1_glow_short = 0x7f0801df;

    public static int src_res_img_devices_gen3_arrow_center = 0x7f0801e0;

    public static int src_res_img_devices_gen3_blue_glow = 0x7f0801e1;

    public static int src_res_img_devices_gen3_blue_glow_short = 0x7f0801e2;

    public static int src_res_img_devices_gen3_button_only = 0x7f0801e3;

    public static int src_res_img_devices_gen3_button_only_short = 0x7f0801e4;

    public static int src_res_img_devices_gen3_button_with_arrow = 0x7f0801e5;

    public static int src_res_img_devices_gen3_green_glow = 0x7f0801e6;

    public static int src_res_img_devices_gen3_green_glow_short = 0x7f0801e7;

    public static int src_res_img_devices_gen3_top = 0x7f0801e8;

    public static int src_res_img_devices_gen3_top_short = 0x7f0801e9;

    public static int src_res_img_devices_shermatch_device = 0x7f0801ea;

    public static int src_res_img_devices_shermatch_line = 0x7f0801eb;

    public static int src_res_img_devices_spectro_1_calibrationdark = 0x7f0801ec;

    public static int src_res_img_devices_spectro_2_dark = 0x7f0801ed;

    public static int src_res_img_devices_spectro_3 = 0x7f0801ee;

    public static int src_res_img_devices_spectro_arrow = 0x7f0801ef;

    public static int src_res_img_devices_spectro_device = 0x7f0801f0;

    public static int src_res_img_devices_spectro_glow = 0x7f0801f1;

    public static int src_res_img_green_tile = 0x7f0801f2;

    public static int src_res_img_icons_addimage = 0x7f0801f3;

    public static int src_res_img_icons_ascending = 0x7f0801f4;

    public static int src_res_img_icons_bad = 0x7f0801f5;

    public static int src_res_img_icons_battery0 = 0x7f0801f6;

    public static int src_res_img_icons_battery100 = 0x7f0801f7;

    public static int src_res_img_icons_battery25 = 0x7f0801f8;

    public static int src_res_img_icons_battery50 = 0x7f0801f9;

    public static int src_res_img_icons_battery75 = 0x7f0801fa;

    public static int src_res_img_icons_calibrate = 0x7f0801fb;

    public static int src_res_img_icons_changepassword = 0x7f0801fc;

    public static int src_res_img_icons_changesubscription = 0x7f0801fd;

    public static int src_res_img_icons_check = 0x7f0801fe;

    public static int src_res_img_icons_colormatch = 0x7f0801ff;

    public static int src_res_img_icons_compare = 0x7f080200;

    public static int src_res_img_icons_connect = 0x7f080201;

    public static int src_res_img_icons_copyto = 0x7f080202;

    public static int src_res_img_icons_descending = 0x7f080203;

    public static int src_res_img_icons_detailview = 0x7f080204;

    public static int src_res_img_icons_doilyicon = 0x7f080205;

    public static int src_res_img_icons_empty_color = 0x7f080206;

    public static int src_res_img_icons_export = 0x7f080207;

    public static int src_res_img_icons_goto = 0x7f080208;

    public static int src_res_img_icons_gridview = 0x7f080209;

    public static int src_res_img_icons_hamburger = 0x7f08020a;

    public static int src_res_img_icons_ic_back = 0x7f08020b;

    public static int src_res_img_icons_ic_question = 0x7f08020c;

    public static int src_res_img_icons_ic_saved_colors = 0x7f08020d;

    public static int src_res_img_icons_inspire = 0x7f08020e;

    public static int src_res_img_icons_lockicon = 0x7f08020f;

    public static int src_res_img_icons_logout = 0x7f080210;

    public static int src_res_img_icons_magnifier = 0x7f080211;

    public static int src_res_img_icons_manageaccount = 0x7f080212;

    public static int src_res_img_icons_meticon = 0x7f080213;

    public static int src_res_img_icons_moveto = 0x7f080214;

    public static int src_res_img_icons_notesicon = 0x7f080215;

    public static int src_res_img_icons_onboarding_icon = 0x7f080216;

    public static int src_res_img_icons_options = 0x7f080217;

    public static int src_res_img_icons_paintcan = 0x7f080218;

    public static int src_res_img_icons_palettes = 0x7f080219;

    public static int src_res_img_icons_plus = 0x7f08021a;

    public static int src_res_img_icons_qrcode = 0x7f08021b;

    public static int src_res_img_icons_rename = 0x7f08021c;

    public static int src_res_img_icons_restore = 0x7f08021d;

    public static int src_res_img_icons_scanhistory = 0x7f08021e;

    public static int src_res_img_icons_settings = 0x7f08021f;

    public static int src_res_img_icons_spectroline = 0x7f080220;

    public static int src_res_img_icons_substar = 0x7f080221;

    public static int src_res_img_icons_support = 0x7f080222;

    public static int src_res_img_icons_sync = 0x7f080223;

    public static int src_res_img_interpon_interponnobg = 0x7f080224;

    public static int src_res_img_jotun_jotunlogo = 0x7f080225;

    public static int src_res_img_jotun_walkthrough_jotun_walkthrough01 = 0x7f080226;

    public static int src_res_img_jotun_walkthrough_jotun_walkthrough02 = 0x7f080227;

    public static int src_res_img_jotun_walkthrough_jotun_walkthrough03 = 0x7f080228;

    public static int src_res_img_jotun_walkthrough_jotun_walkthrough04 = 0x7f080229;

    public static int src_res_img_jotun_walkthrough_jotun_walkthrough05 = 0x7f08022a;

    public static int src_res_img_logos_dandy_logo_teal = 0x7f08022b;

    public static int src_res_img_logos_variablelogowhite = 0x7f08022c;

    public static int src_res_img_maps_mapmarker = 0x7f08022d;

    public static int src_res_img_match_cm_only = 0x7f08022e;

    public static int src_res_img_match_color_muse_default = 0x7f08022f;

    public static int src_res_img_match_colorsnap_match_scan = 0x7f080230;

    public static int src_res_img_match_colorsnap_match_screen_default = 0x7f080231;

    public static int src_res_img_measurecolor_measurecolorbanner = 0x7f080232;

    public static int src_res_img_ncs_ncslogo = 0x7f080233;

    public static int src_res_img_ncs_ncslogo2 = 0x7f080234;

    public static int src_res_img_nosearchresults = 0x7f080235;

    public static int src_res_img_onboarding_colormuse_cm1 = 0x7f080236;

    public static int src_res_img_onboarding_colormuse_cm2 = 0x7f080237;

    public static int src_res_img_onboarding_colormuse_cm3 = 0x7f080238;

    public static int src_res_img_onboarding_colormuse_cm4 = 0x7f080239;

    public static int src_res_img_onboarding_colormuse_cm5 = 0x7f08023a;

    public static int src_res_img_onboarding_colorsnap_colorsnap = 0x7f08023b;

    public static int src_res_img_onboarding_colorsnap_sm_walkthrough01 = 0x7f08023c;

    public static int src_res_img_onboarding_colorsnap_sm_walkthrough02 = 0x7f08023d;

    public static int src_res_img_onboarding_colorsnap_sm_walkthrough03 = 0x7f08023e;

    public static int src_res_img_onboarding_colorsnap_sm_walkthrough04 = 0x7f08023f;

    public static int src_res_img_onboarding_curvelesscompare = 0x7f080240;

    public static int src_res_img_onboarding_filters = 0x7f080241;

    public static int src_res_img_onboarding_interpon_01_interpon = 0x7f080242;

    public static int src_res_img_onboarding_interpon_02_scan_history = 0x7f080243;

    public static int src_res_img_onboarding_interpon_03_interpon_side_menu = 0x7f080244;

    public static int src_res_img_onboarding_musescan = 0x7f080245;

    public static int src_res_img_onboarding_spectroscan = 0x7f080246;

    public static int src_res_img_onboarding_step1 = 0x7f080247;

    public static int src_res_img_onboarding_step2 = 0x7f080248;

    public static int src_res_img_onboarding_step3 = 0x7f080249;

    public static int src_res_img_onboarding_step4 = 0x7f08024a;

    public static int src_res_img_onboarding_step5 = 0x7f08024b;

    public static int src_res_img_paint_pour = 0x7f08024c;

    public static int src_res_img_pantone_pantonelogo = 0x7f08024d;

    public static int src_res_img_pantone_pantonelogodarktext = 0x7f08024e;

    public static int src_res_img_pantone_pantonelogonotext = 0x7f08024f;

    public static int src_res_img_pantone_pantonelogowhitetext = 0x7f080250;

    public static int src_res_img_pantone_pantonelogowhitetextalt = 0x7f080251;

    public static int src_res_img_pantone_spectropantonelogo = 0x7f080252;

    public static int src_res_img_ral_rallogo = 0x7f080253;

    public static int src_res_img_sherwin_colorsnapmatchpro_arrowclose = 0x7f080254;

    public static int src_res_img_sherwin_colorsnapmatchpro_arrowopen = 0x7f080255;

    public static int src_res_img_sherwin_colorsnapmatchpro_calcap = 0x7f080256;

    public static int src_res_img_sherwin_colorsnapmatchpro_colorsnap = 0x7f080257;

    public static int src_res_img_sherwin_colorsnapmatchpro_devicedialclosed = 0x7f080258;

    public static int src_res_img_sherwin_colorsnapmatchpro_devicedialopen = 0x7f080259;

    public static int src_res_img_sherwin_colorsnapmatchpro_inneroptics = 0x7f08025a;

    public static int src_res_img_sherwin_colorsnapmatchpro_outerdial = 0x7f08025b;

    public static int src_res_img_sherwin_custompaintmatch = 0x7f08025c;

    public static int src_res_img_sherwin_shermatch_iap_banner_layers_back_bucket = 0x7f08025d;

    public static int src_res_img_sherwin_shermatch_iap_banner_layers_paint_pour = 0x7f08025e;

    public static int src_res_img_sherwin_shermatch_iap_banner_layers_paint_pour_shadow = 0x7f08025f;

    public static int src_res_img_sherwin_shermatch_iap_banner_layers_top_bar_qr = 0x7f080260;

    public static int src_res_img_sherwin_shermatch_iap_paint_can_hands_paint_can_fill = 0x7f080261;

    public static int src_res_img_sherwin_shermatch_iap_paint_can_hands_paint_can_hands = 0x7f080262;

    public static int src_res_img_sherwin_shermatch_iap_paint_can_hands_paint_can_pour = 0x7f080263;

    public static int src_res_img_sherwin_shermatch_iap_paint_drips = 0x7f080264;

    public static int src_res_img_sherwin_shermatchbanner = 0x7f080265;

    public static int src_res_img_sherwin_shermatchlogo01 = 0x7f080266;

    public static int src_res_img_sherwin_shermatchlogo02 = 0x7f080267;

    public static int src_res_img_sherwin_sherwinbrandlogo = 0x7f080268;

    public static int src_res_img_sherwin_swsmsubscriptionbanner = 0x7f080269;

    public static int src_res_img_spectrobyvariable = 0x7f08026a;

    public static int src_res_img_sportmatch_sportcoatrect = 0x7f08026b;

    public static int src_res_img_sportmatch_sportcoatrectwhite = 0x7f08026c;

    public static int src_res_img_tata_banner = 0x7f08026d;

    public static int src_res_img_tata_confidex = 0x7f08026e;

    public static int src_res_img_valspar_colorwandlogo = 0x7f08026f;

    public static int src_res_img_variablecloud_product_library = 0x7f080270;

    public static int src_res_img_variableqc_qc_module = 0x7f080271;

    public static int src_res_img_wattylbanner = 0x7f080272;

    public static int src_res_img_white_tile = 0x7f080273;

    public static int src_theme_tiger_images_tiger = 0x7f080274;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110004;

    public static int src_res_img_sherwin_shermatch_iap_custom_formulation = 0x7f110005;

    public static int src_res_img_sherwin_shermatch_iap_no_damage_animation = 0x7f110006;

    public static int src_res_img_sherwin_shermatch_iap_organize = 0x7f110007;

    public static int src_res_img_sherwin_shermatch_iap_redeem_alt = 0x7f110008;

    public static int src_res_img_sherwin_shermatch_iap_save_animation = 0x7f110009;

    public static int src_res_img_sherwin_shermatch_iap_share_animation = 0x7f11000a;
  }

  public static final class string {
    private string() {}

    public static int appCenterAnalytics_whenToEnableAnalytics = 0x7f12001d;

    public static int appCenterCrashes_whenToSendCrashes = 0x7f12001e;

    public static int app_name = 0x7f12001f;

    public static int react_native_dev_server_ip = 0x7f120156;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int BootTheme = 0x7f130124;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 0x7f150001;
  }
}
