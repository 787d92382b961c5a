package kr.evrorel.qrwidget;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int card_white = 0x7f05002b;

    public static int ic_launcher_background = 0x7f050060;

    public static int leon_sky = 0x7f050061;

    public static int phoenix_amber = 0x7f0502f2;

    public static int phoenix_elevated = 0x7f0502f3;

    public static int phoenix_mint = 0x7f0502f4;

    public static int phoenix_navy = 0x7f0502f5;

    public static int phoenix_red = 0x7f0502f6;

    public static int phoenix_sky = 0x7f0502f7;

    public static int phoenix_sky_light = 0x7f0502f8;

    public static int phoenix_slate = 0x7f0502f9;

    public static int surface_bg = 0x7f050308;

    public static int text_primary = 0x7f05030f;

    public static int text_secondary = 0x7f050310;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_status_pill = 0x7f070079;

    public static int bg_widget_btn = 0x7f07007a;

    public static int bg_widget_card = 0x7f07007b;

    public static int bg_widget_header = 0x7f07007c;

    public static int ic_close = 0x7f070093;

    public static int ic_fullscreen = 0x7f070094;

    public static int ic_launcher_foreground = 0x7f070096;

    public static int ic_leon_symbol = 0x7f070097;

    public static int ic_qr_placeholder = 0x7f07009f;

    public static int ic_qr_shortcut = 0x7f0700a0;

    public static int ic_qs_tile = 0x7f0700a1;

    public static int ic_refresh = 0x7f0700a2;

    public static int ic_settings = 0x7f0700a4;
  }

  public static final class id {
    private id() {}

    public static int btnAddShortcut = 0x7f080058;

    public static int btnAddWidget = 0x7f080059;

    public static int btnCheckUpdate = 0x7f08005a;

    public static int btnCloseChildPopup = 0x7f08005b;

    public static int btnClosePopup = 0x7f08005c;

    public static int btnOpenMainFromPopup = 0x7f08005d;

    public static int btnPinCurrentUrl = 0x7f08005e;

    public static int btnPopupClose = 0x7f08005f;

    public static int btnPopupRefresh = 0x7f080060;

    public static int btnShowNotice = 0x7f080061;

    public static int btnSyncWidgetNow = 0x7f080062;

    public static int btnToggleLockBar = 0x7f080063;

    public static int btnToggleWebMode = 0x7f080064;

    public static int btnTopFullscreenQr = 0x7f080065;

    public static int btnTopRefresh = 0x7f080066;

    public static int btnTopSettings = 0x7f080067;

    public static int btnWidgetExpand = 0x7f080068;

    public static int btnWidgetRefresh = 0x7f080069;

    public static int cbConsentAgree = 0x7f08006c;

    public static int etTargetUrl = 0x7f0800b0;

    public static int etUserId = 0x7f0800b1;

    public static int etUserPw = 0x7f0800b2;

    public static int ivPopupQr = 0x7f0800df;

    public static int ivWidgetQr = 0x7f0800e0;

    public static int layoutIdPwFields = 0x7f0800e5;

    public static int layoutQrCardView = 0x7f0800e6;

    public static int layoutWidgetOverlay = 0x7f0800e7;

    public static int mainWebView = 0x7f0800f1;

    public static int pbMainWeb = 0x7f080155;

    public static int pbWidgetLoading = 0x7f080156;

    public static int popupChildContainer = 0x7f08015a;

    public static int popupChildWebViewHolder = 0x7f08015b;

    public static int popupContainer = 0x7f08015c;

    public static int popupLiveWebView = 0x7f08015d;

    public static int popupWebViewHolder = 0x7f08015e;

    public static int rbModeIdPw = 0x7f080166;

    public static int rbModeKakao = 0x7f080167;

    public static int rbModeNaver = 0x7f080168;

    public static int rbTargetCustom = 0x7f080169;

    public static int rbTargetFamily = 0x7f08016a;

    public static int rbTargetPersonal = 0x7f08016b;

    public static int rgLoginMode = 0x7f08016f;

    public static int rgTargetPreset = 0x7f080170;

    public static int swTapQrInPlace = 0x7f0801ae;

    public static int tvCardGuide = 0x7f0801e0;

    public static int tvCardTimestamp = 0x7f0801e1;

    public static int tvConsentLockHint = 0x7f0801e2;

    public static int tvPopupStatus = 0x7f0801e3;

    public static int tvSyncBanner = 0x7f0801e4;

    public static int tvTopStatus = 0x7f0801e5;

    public static int tvWidgetOverlayBadge = 0x7f0801e6;

    public static int tvWidgetOverlayMsg = 0x7f0801e7;

    public static int tvWidgetStatus = 0x7f0801e8;

    public static int tvWidgetTitle = 0x7f0801e9;

    public static int widgetQrContainer = 0x7f0801f6;

    public static int widgetRoot = 0x7f0801f7;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int activity_qr_popup = 0x7f0b001d;

    public static int dialog_settings = 0x7f0b002e;

    public static int widget_phoenix_qr = 0x7f0b006e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int notification_channel_desc = 0x7f0f009b;

    public static int notification_channel_name = 0x7f0f009c;

    public static int shortcut_open_qr_long = 0x7f0f00a6;

    public static int shortcut_open_qr_short = 0x7f0f00a7;

    public static int widget_description = 0x7f0f00ab;

    public static int widget_name = 0x7f0f00ac;
  }

  public static final class style {
    private style() {}

    public static int Theme_PhoenixQRPass = 0x7f100274;

    public static int Theme_PhoenixQRPass_InvisibleSync = 0x7f100275;

    public static int Theme_PhoenixQRPass_QrPopup = 0x7f100276;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;

    public static int phoenix_qr_widget_info = 0x7f120001;

    public static int shortcuts = 0x7f120002;
  }
}
