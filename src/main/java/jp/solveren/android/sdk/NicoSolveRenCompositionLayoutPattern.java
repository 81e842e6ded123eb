/*
 * Lists two layouts; the layout class treats any value but PortraitCenter as landscape.
 */
package jp.solveren.android.sdk;

/**
 * このenumは、配信映像の合成レイアウトの型を列挙します。
 */
public enum NicoSolveRenCompositionLayoutPattern {
    PortraitCenter,
    LandscapeTopLeft
}
