package iec.libs.utils;

public final class R {
	public static final class string {
		public static final int app_name 			= 2131099651;
		public static final int utils_network_tip 	= 2131099648;
		public static final int utils_network_error = 2131099649;
		public static final int utils_loading 		= 2131099650;
	}
}
