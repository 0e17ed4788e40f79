package app.privilix;

public final class R {
    public static final class drawable {
        public static final int logo = 0x7f010000;
    }

    public static final class style {
        public static final int Jkka = 0x7f020000;
    }
}
