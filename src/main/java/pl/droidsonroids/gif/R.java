package pl.droidsonroids.gif;

public final class R {
    public static final class styleable {

        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int GifView_freezesAnimation;
        public static final int GifView_loopCount;
        public static final int[] GifTextureView;
        public static final int[] GifView;

        static {
            GifView_freezesAnimation = 0;
            GifView_loopCount = 1;
            GifTextureView = new int[] {2130903272, 2130903304};
            GifView = new int[] {2130903270, 2130903398};
        }
    }

}
