package com.elvaria.universe;

public final class R {
	private R(){}

	public static final class string {
		public static int app_name = 2131296257;
		public static int app_name_notes = 2131296258;
		public static int app_name_type = 2131296259;
		public static int sc_notes_long = 2131296338;
		public static int sc_notes_short = 2131296339;
		public static int sc_timer_long = 2131296340;
		public static int sc_timer_short = 2131296341;
		public static int sc_type_long = 2131296342;
		public static int sc_type_short = 2131296343;
		public static int sc_zd_long = 2131296344;
		public static int sc_zd_short = 2131296345;
		public static int sc_daka_long = 2131296336;
		public static int sc_daka_short = 2131296337;

		private string(){}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131230720;
		public static int ic_launcher_round = 2131230721;
		private mipmap(){}
	}

	public static final class style {
		public static int Theme_A11yNotes = 2131361800;
		private style(){}
	}

	public static final class drawable {
		public static int ic_noti = 2130968587;

		public static int bg_nebula_moss = 2130968576;
		public static int bg_nebula_sea = 2130968579;
		public static int bg_nebula_rose = 2130968578;
		public static int bg_space = 2130968580;
		public static int bg_nebula_night = 2130968577;

		private drawable(){}
	}

	public static final class xml {
		public static int filepaths = 2131492864;
		public static int shortcuts = 2131492865;

		private xml(){}
	}
}
