package online.zalvadex.watch;

import android.content.Context;
import android.webkit.WebView;

/** WebView yang memberi tahu posisi scroll lewat {@link ScrollListener}. */
public class BrowseWebView extends WebView {
    public interface ScrollListener { void onScroll(int x, int y); }
    private ScrollListener l;

    public BrowseWebView(Context c) { super(c); }
    public void setScrollListener(ScrollListener l) { this.l = l; }

    /** Offset vertikal maksimum yang masih bisa di-scroll, 0 kalau halaman
     *  memang tidak lebih tinggi dari viewport. */
    public int maxScrollY() { return Math.max(0, computeVerticalScrollRange() - getHeight()); }
    public int maxScrollX() { return Math.max(0, computeHorizontalScrollRange() - getWidth()); }

    /**
     * The parameter l shadows the listener field, hence this.l below.
     */
    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The field is read once into a local, so a listener cleared between the check and the
        // call can't cause a null dereference.
        ScrollListener listener = this.l;
        if (listener != null) listener.onScroll(l, t);
    }
}
