// Stand-in: PhotoView's attacher under its obfuscated name (served PhotoView 1.2.4, com.github.chrisbanes.photoview:library); a(f) is the tap listener.
package uk.co.senab.photoview;

import android.view.View;
import android.widget.ImageView;

public class d extends PhotoViewAttacher {

    /** Told of a tap on the view. */
    public interface f {
        void a();
    }

    public d(ImageView imageView) {
        super(imageView);
    }

    public final void a(final f listener) {
        setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.a();
            }
        });
    }
}
