package jp.solveren.android.sdk;
import java.util.List;
class PublishScreen { PublishScreen(NicoNico n, String b, String c, List<String> d) {} void show() {} }
