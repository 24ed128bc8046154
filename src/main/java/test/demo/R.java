package test.demo;

public final class R {
	public static final class drawable {
		public static final int icon = 0x7f0200a5;
	}
	public static final class layout {
		public static final int main = 0x7f030030;
	}
	public static final class id {
		public static final int text = 0x7f0c00f3;
	}
	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int hello = 0x7f06001e;
		public static final int sharedpreferences_name = 0x7f06001f;
		public static final int SESSION_LIFETIME = 0x7f060022;

		public static final int ENDPOINT = 0x7f060020; // should end with a /
		public static final int SERVER = 0x7f060021; // should end with a /
		public static final int USERNAME = 0x7f060073;
		public static final int DEMO_PASSWORD = 0x7f060074;
		public static final int USAGE_LOG_PASSWORD = 0x7f060075;
	}
}
