package veltato.networkutils;

public final class R {

    public static final class drawable {
        public static final int ic_launcher=0x7f02004a;
		public static final int transparent=0x7f020053;
    }
    
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
