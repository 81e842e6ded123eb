package jp.solveren.android.sdk;
import java.util.List;
class PortalScreen { PortalScreen(NicoNico n, List<String> a, String b, String c, List<String> d) {} void show(boolean m) {} }
