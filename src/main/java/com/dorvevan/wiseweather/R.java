package com.dorvevan.wiseweather;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060046;
    public static int colorPrimaryDark = 0x7f060047;
    public static int iconBackground = 0x7f0600db;
    public static int navigationBarColor = 0x7f06039c;
    public static int notification_icon_color = 0x7f0603a0;
    public static int splashscreen_background = 0x7f0603cf;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icons_appstore = 0x7f0800b7;
    public static int assets_images_currentlocationtarget = 0x7f0800b8;
    public static int assets_images_lightningboltcrisp = 0x7f0800b9;
    public static int assets_images_radarpillgray = 0x7f0800ba;
    public static int assets_images_radarpillgreen = 0x7f0800bb;
    public static int assets_images_radarpillred = 0x7f0800bc;
    public static int assets_images_rivergaugesquaresdf = 0x7f0800bd;
    public static int assets_images_tropicaldot = 0x7f0800be;
    public static int assets_images_tropicalpoint4dffff = 0x7f0800bf;
    public static int assets_images_tropicalpoint87ceeb = 0x7f0800c0;
    public static int assets_images_tropicalpointa188fc = 0x7f0800c1;
    public static int assets_images_tropicalpointcccccc = 0x7f0800c2;
    public static int assets_images_tropicalpointff738a = 0x7f0800c3;
    public static int assets_images_tropicalpointff9e59 = 0x7f0800c4;
    public static int assets_images_tropicalpointffd98c = 0x7f0800c5;
    public static int assets_images_tropicalpointffffcc = 0x7f0800c6;
    public static int assets_spchatchcig1 = 0x7f0800c7;
    public static int assets_spchatchcig2 = 0x7f0800c8;
    public static int assets_spchatchcig3 = 0x7f0800c9;
    public static int assets_weathericons_day_113 = 0x7f0800ca;
    public static int assets_weathericons_day_116 = 0x7f0800cb;
    public static int assets_weathericons_day_119 = 0x7f0800cc;
    public static int assets_weathericons_day_122 = 0x7f0800cd;
    public static int assets_weathericons_day_143 = 0x7f0800ce;
    public static int assets_weathericons_day_176 = 0x7f0800cf;
    public static int assets_weathericons_day_179 = 0x7f0800d0;
    public static int assets_weathericons_day_182 = 0x7f0800d1;
    public static int assets_weathericons_day_185 = 0x7f0800d2;
    public static int assets_weathericons_day_200 = 0x7f0800d3;
    public static int assets_weathericons_day_227 = 0x7f0800d4;
    public static int assets_weathericons_day_230 = 0x7f0800d5;
    public static int assets_weathericons_day_248 = 0x7f0800d6;
    public static int assets_weathericons_day_260 = 0x7f0800d7;
    public static int assets_weathericons_day_263 = 0x7f0800d8;
    public static int assets_weathericons_day_266 = 0x7f0800d9;
    public static int assets_weathericons_day_281 = 0x7f0800da;
    public static int assets_weathericons_day_284 = 0x7f0800db;
    public static int assets_weathericons_day_293 = 0x7f0800dc;
    public static int assets_weathericons_day_296 = 0x7f0800dd;
    public static int assets_weathericons_day_299 = 0x7f0800de;
    public static int assets_weathericons_day_302 = 0x7f0800df;
    public static int assets_weathericons_day_305 = 0x7f0800e0;
    public static int assets_weathericons_day_308 = 0x7f0800e1;
    public static int assets_weathericons_day_311 = 0x7f0800e2;
    public static int assets_weathericons_day_314 = 0x7f0800e3;
    public static int assets_weathericons_day_317 = 0x7f0800e4;
    public static int assets_weathericons_day_320 = 0x7f0800e5;
    public static int assets_weathericons_day_323 = 0x7f0800e6;
    public static int assets_weathericons_day_326 = 0x7f0800e7;
    public static int assets_weathericons_day_329 = 0x7f0800e8;
    public static int assets_weathericons_day_332 = 0x7f0800e9;
    public static int assets_weathericons_day_335 = 0x7f0800ea;
    public static int assets_weathericons_day_338 = 0x7f0800eb;
    public static int assets_weathericons_day_350 = 0x7f0800ec;
    public static int assets_weathericons_day_353 = 0x7f0800ed;
    public static int assets_weathericons_day_356 = 0x7f0800ee;
    public static int assets_weathericons_day_359 = 0x7f0800ef;
    public static int assets_weathericons_day_362 = 0x7f0800f0;
    public static int assets_weathericons_day_365 = 0x7f0800f1;
    public static int assets_weathericons_day_368 = 0x7f0800f2;
    public static int assets_weathericons_day_371 = 0x7f0800f3;
    public static int assets_weathericons_day_374 = 0x7f0800f4;
    public static int assets_weathericons_day_377 = 0x7f0800f5;
    public static int assets_weathericons_day_386 = 0x7f0800f6;
    public static int assets_weathericons_day_389 = 0x7f0800f7;
    public static int assets_weathericons_day_392 = 0x7f0800f8;
    public static int assets_weathericons_day_395 = 0x7f0800f9;
    public static int assets_weathericons_night_113 = 0x7f0800fa;
    public static int assets_weathericons_night_116 = 0x7f0800fb;
    public static int assets_weathericons_night_119 = 0x7f0800fc;
    public static int assets_weathericons_night_122 = 0x7f0800fd;
    public static int assets_weathericons_night_143 = 0x7f0800fe;
    public static int assets_weathericons_night_176 = 0x7f0800ff;
    public static int assets_weathericons_night_179 = 0x7f080100;
    public static int assets_weathericons_night_182 = 0x7f080101;
    public static int assets_weathericons_night_185 = 0x7f080102;
    public static int assets_weathericons_night_200 = 0x7f080103;
    public static int assets_weathericons_night_227 = 0x7f080104;
    public static int assets_weathericons_night_230 = 0x7f080105;
    public static int assets_weathericons_night_248 = 0x7f080106;
    public static int assets_weathericons_night_260 = 0x7f080107;
    public static int assets_weathericons_night_263 = 0x7f080108;
    public static int assets_weathericons_night_266 = 0x7f080109;
    public static int assets_weathericons_night_281 = 0x7f08010a;
    public static int assets_weathericons_night_284 = 0x7f08010b;
    public static int assets_weathericons_night_293 = 0x7f08010c;
    public static int assets_weathericons_night_296 = 0x7f08010d;
    public static int assets_weathericons_night_299 = 0x7f08010e;
    public static int assets_weathericons_night_302 = 0x7f08010f;
    public static int assets_weathericons_night_305 = 0x7f080110;
    public static int assets_weathericons_night_308 = 0x7f080111;
    public static int assets_weathericons_night_311 = 0x7f080112;
    public static int assets_weathericons_night_314 = 0x7f080113;
    public static int assets_weathericons_night_317 = 0x7f080114;
    public static int assets_weathericons_night_320 = 0x7f080115;
    public static int assets_weathericons_night_323 = 0x7f080116;
    public static int assets_weathericons_night_326 = 0x7f080117;
    public static int assets_weathericons_night_329 = 0x7f080118;
    public static int assets_weathericons_night_332 = 0x7f080119;
    public static int assets_weathericons_night_335 = 0x7f08011a;
    public static int assets_weathericons_night_338 = 0x7f08011b;
    public static int assets_weathericons_night_350 = 0x7f08011c;
    public static int assets_weathericons_night_353 = 0x7f08011d;
    public static int assets_weathericons_night_356 = 0x7f08011e;
    public static int assets_weathericons_night_359 = 0x7f08011f;
    public static int assets_weathericons_night_362 = 0x7f080120;
    public static int assets_weathericons_night_365 = 0x7f080121;
    public static int assets_weathericons_night_368 = 0x7f080122;
    public static int assets_weathericons_night_371 = 0x7f080123;
    public static int assets_weathericons_night_374 = 0x7f080124;
    public static int assets_weathericons_night_377 = 0x7f080125;
    public static int assets_weathericons_night_386 = 0x7f080126;
    public static int assets_weathericons_night_389 = 0x7f080127;
    public static int assets_weathericons_night_392 = 0x7f080128;
    public static int assets_weathericons_night_395 = 0x7f080129;
    public static int clear_day = 0x7f08013e;
    public static int clear_night = 0x7f08013f;
    public static int cloudy_breezy = 0x7f080141;
    public static int drizzle = 0x7f08015f;
    public static int dust = 0x7f080160;
    public static int fog = 0x7f08016a;
    public static int hail = 0x7f08018c;
    public static int haze_day = 0x7f08018d;
    public static int haze_night = 0x7f08018e;
    public static int hurricane = 0x7f080190;
    public static int ic_launcher_background = 0x7f08019c;
    public static int ic_stat_temperature = 0x7f0801a9;
    public static int lightning_bolt_crisp = 0x7f0801af;
    public static int mist = 0x7f0801ee;
    public static int mostly_clear_night = 0x7f0801ef;
    public static int mostly_cloudy_day_haze = 0x7f0801f0;
    public static int mostly_cloudy_night_haze = 0x7f0801f1;
    public static int mostly_sunny_day = 0x7f0801f2;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f080219;
    public static int node_modules_exporouter_assets_error = 0x7f08021a;
    public static int node_modules_exporouter_assets_file = 0x7f08021b;
    public static int node_modules_exporouter_assets_forward = 0x7f08021c;
    public static int node_modules_exporouter_assets_pkg = 0x7f08021d;
    public static int node_modules_exporouter_assets_sitemap = 0x7f08021e;
    public static int node_modules_exporouter_assets_unmatched = 0x7f08021f;
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 0x7f080220;
    public static int node_modules_reactnativewheelcolorpicker_assets_graphics_ui_blackgradient = 0x7f080221;
    public static int node_modules_reactnativewheelcolorpicker_assets_graphics_ui_blackgradientrotated = 0x7f080222;
    public static int node_modules_reactnativewheelcolorpicker_assets_graphics_ui_colorwheel = 0x7f080223;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080224;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080225;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080226;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080227;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080228;
    public static int node_modules_rnmapbox_maps_lib_module_assets_heading = 0x7f080229;
    public static int overcast = 0x7f080239;
    public static int overcast_day = 0x7f08023a;
    public static int overcast_night = 0x7f08023b;
    public static int partly_cloudy_day = 0x7f08023c;
    public static int partly_cloudy_day_breezy = 0x7f08023d;
    public static int partly_cloudy_day_drizzle = 0x7f08023e;
    public static int partly_cloudy_day_fog = 0x7f08023f;
    public static int partly_cloudy_day_hail = 0x7f080240;
    public static int partly_cloudy_day_haze = 0x7f080241;
    public static int partly_cloudy_day_rain = 0x7f080242;
    public static int partly_cloudy_day_sleet = 0x7f080243;
    public static int partly_cloudy_day_smoke = 0x7f080244;
    public static int partly_cloudy_day_snow = 0x7f080245;
    public static int partly_cloudy_night = 0x7f080246;
    public static int partly_cloudy_night_breezy = 0x7f080247;
    public static int partly_cloudy_night_drizzle = 0x7f080248;
    public static int partly_cloudy_night_fog = 0x7f080249;
    public static int partly_cloudy_night_hail = 0x7f08024a;
    public static int partly_cloudy_night_haze = 0x7f08024b;
    public static int partly_cloudy_night_rain = 0x7f08024c;
    public static int partly_cloudy_night_sleet = 0x7f08024d;
    public static int partly_cloudy_night_smoke = 0x7f08024e;
    public static int partly_cloudy_night_snow = 0x7f08024f;
    public static int rain = 0x7f080255;
    public static int rn_edit_text_material = 0x7f080260;
    public static int sleet = 0x7f080264;
    public static int smoke = 0x7f080266;
    public static int snow = 0x7f080267;
    public static int starry_night = 0x7f08026a;
    public static int sunny_breezy = 0x7f08026d;
    public static int thunderstorms_day_rain = 0x7f08026f;
    public static int thunderstorms_night_rain = 0x7f080270;
    public static int thunderstorms_rain = 0x7f080271;
    public static int thunderstorms_snow = 0x7f080272;
    public static int tornado = 0x7f080276;
    public static int widget_background = 0x7f08027b;
    public static int widget_fixed_strip_ic_location = 0x7f08027c;
    public static int widget_fixed_strip_ic_refresh = 0x7f08027d;
    public static int widget_preview_fixed_hourly_bg = 0x7f08027e;
    public static int widget_preview_fixed_square_bg = 0x7f08027f;
    public static int widget_preview_fixed_strip_bg = 0x7f080280;
    public static int widget_preview_radar = 0x7f080281;
    public static int widget_preview_radar_bg = 0x7f080282;
    public static int widget_preview_radar_cell_green = 0x7f080283;
    public static int widget_preview_radar_cell_yellow = 0x7f080284;
    public static int widget_preview_radar_pin = 0x7f080285;
    public static int widget_preview_radar_scrim = 0x7f080286;
    public static int widget_preview_space_bar = 0x7f080287;
    public static int widget_preview_space_bg = 0x7f080288;
    public static int widget_preview_space_medium = 0x7f080289;
    public static int widget_preview_space_small = 0x7f08028a;
    public static int widget_preview_weather_adaptive = 0x7f08028b;
    public static int widget_preview_weather_adaptive_v2 = 0x7f08028c;
    public static int widget_preview_weather_fixed_medium_hourly = 0x7f08028d;
    public static int widget_preview_weather_fixed_square = 0x7f08028e;
    public static int widget_preview_weather_fixed_strip = 0x7f08028f;
    public static int widget_preview_weather_medium = 0x7f080290;
    public static int widget_preview_weather_small = 0x7f080291;
    public static int widget_preview_weather_strip = 0x7f080292;
    public static int wind = 0x7f080293;
  }

  public static final class id {
    private id() {}

    public static int background_colored = 0x7f09006e;
    public static int background_style_group = 0x7f09006f;
    public static int background_style_label = 0x7f090070;
    public static int background_transparent = 0x7f090071;
    public static int error_view = 0x7f09013c;
    public static int forecast_type_daily = 0x7f090153;
    public static int forecast_type_group = 0x7f090154;
    public static int forecast_type_hourly = 0x7f090155;
    public static int forecast_type_label = 0x7f090156;
    public static int header_subtitle = 0x7f090167;
    public static int header_title = 0x7f090168;
    public static int hourly_preview_pin = 0x7f090175;
    public static int loading_view = 0x7f09019a;
    public static int location_list = 0x7f09019c;
    public static int preview_condition = 0x7f090215;
    public static int preview_icon = 0x7f090216;
    public static int preview_location = 0x7f090217;
    public static int preview_temp = 0x7f090218;
    public static int preview_wind_row = 0x7f090219;
    public static int save_button = 0x7f09023f;
    public static int search_input = 0x7f090251;
    public static int use_current_location_button = 0x7f0902c0;
    public static int widget_loading_subtitle = 0x7f0902d0;
    public static int widget_loading_text = 0x7f0902d1;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0047;
  }

  public static final class layout {
    private layout() {}

    public static int widget_configuration = 0x7f0c051b;
    public static int widget_loading_layout = 0x7f0c051c;
    public static int widget_loading_strip = 0x7f0c051d;
    public static int widget_preview_adaptive = 0x7f0c051e;
    public static int widget_preview_adaptive_v2 = 0x7f0c051f;
    public static int widget_preview_fixed_medium_hourly = 0x7f0c0520;
    public static int widget_preview_fixed_square = 0x7f0c0521;
    public static int widget_preview_fixed_strip = 0x7f0c0522;
    public static int widget_preview_radar = 0x7f0c0523;
    public static int widget_preview_space_medium = 0x7f0c0524;
    public static int widget_preview_space_small = 0x7f0c0525;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_icomoon = 0x7f100000;
    public static int critical_siren = 0x7f100003;
    public static int keep = 0x7f100007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f100009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f10000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f10000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f10000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f10000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f10000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f10000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f100010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f100011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f100012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f100013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f100014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f100015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f100016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f100017;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f100018;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f100019;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f10001a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f10001b;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f110023;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110054;
    public static int expo_runtime_version = 0x7f11007a;
    public static int expo_splash_screen_resize_mode = 0x7f11007b;
    public static int expo_splash_screen_status_bar_translucent = 0x7f11007c;
    public static int expo_system_ui_user_interface_style = 0x7f11007d;
    public static int gcm_defaultSenderId = 0x7f110085;
    public static int google_api_key = 0x7f110089;
    public static int google_app_id = 0x7f11008a;
    public static int google_crash_reporting_api_key = 0x7f11008b;
    public static int google_storage_bucket = 0x7f11008c;
    public static int project_id = 0x7f110160;
    public static int radar_widget_description = 0x7f110162;
    public static int space_weather_widget_description = 0x7f110172;
    public static int space_weather_widget_medium_description = 0x7f110173;
    public static int widget_description = 0x7f11018d;
    public static int widget_description_adaptive = 0x7f11018e;
    public static int widget_description_fixed_medium_hourly = 0x7f11018f;
    public static int widget_description_fixed_square = 0x7f110190;
    public static int widget_description_fixed_strip = 0x7f110191;
    public static int widget_description_medium = 0x7f110192;
    public static int widget_description_small = 0x7f110193;
    public static int widget_description_strip = 0x7f110194;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f12024c;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 0x7f140004;
    public static int radar_widget_info = 0x7f140006;
    public static int space_weather_widget_info = 0x7f140009;
    public static int space_weather_widget_medium_info = 0x7f14000a;
    public static int weather_widget_adaptive_info = 0x7f14000b;
    public static int weather_widget_fixed_medium_hourly_info = 0x7f14000c;
    public static int weather_widget_fixed_square_info = 0x7f14000d;
    public static int weather_widget_fixed_strip_info = 0x7f14000e;
    public static int weather_widget_info = 0x7f14000f;
    public static int weather_widget_medium_info = 0x7f140010;
    public static int weather_widget_strip_info = 0x7f140011;
  }
}
