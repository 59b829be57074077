package com.telmerix.mylibraries;

public final class R {
	private R() {}
	public static final class attr {
		private attr() {}

		public static final int closedHandle = 2130903161;
		public static final int linearFlying = 2130903250;
		public static final int openedHandle = 2130903295;
		public static final int position = 2130903310;
		public static final int animationDuration = 2130903086;
		public static final int progressIndicator = 2130903314;
		public static final int offset = 2130903294;
		public static final int textAlign = 2130903363;
		public static final int textColor = 2130903373;
		public static final int textSize = 2130903376;
		public static final int textStyle = 2130903377;
		public static final int transitionDrawable = 2130903408;
		public static final int transitionDrawableLength = 2130903409;
		public static final int transitionTextColorDown = 2130903410;
		public static final int transitionTextColorUp = 2130903411;
	}
	
	public static final class id {
		private id() {}
		public static final int bottom = 2131230840;
		public static final int left = 2131230997;
		public static final int panelContent = 2131231053;
		public static final int panelHandle = 2131231054;
		public static final int right = 2131231093;
		public static final int pattern = 2131231058;
		public static final int progress= 2131231076;
		public static final int top = 2131231166;
	}
	
	public static final class drawable {
		private drawable() {}
		public static final int progress_indicator = 2131165645;
		public static final int progressbar = 2131165646;
		public static final int progressbar_bar = 2131165647;
		public static final int progressbar_bg = 2131165648;
		public static final int progressbar_pattern = 2131165649;
	}
	
	public static final class styleable {
		private styleable() {}
		public static final int[] Panel = { 0x7f03002e, 0x7f030079, 0x7f0300d2, 0x7f0300ff, 0x7f03010e };
		public static final int Panel_animationDuration = 0; 
		public static final int Panel_closedHandle = 1;
		public static final int Panel_linearFlying = 2;
		public static final int Panel_openedHandle = 3;
		public static final int Panel_position = 4;
		
		public static final int[] SaundProgressBar = { 0x7f0300fe, 0x7f030112, 0x7f030143, 0x7f03014d, 0x7f030150, 0x7f030151 };
		public static final int SaundProgressBar_offset = 0;
		public static final int SaundProgressBar_progressIndicator = 1;
		public static final int SaundProgressBar_textAlign = 2;
		public static final int SaundProgressBar_textColor = 3;
		public static final int SaundProgressBar_textSize = 4;
		public static final int SaundProgressBar_textStyle = 5;
		
		public static final int[] SmoothButton = {0x7f030170, 0x7f030171, 0x7f030172, 0x7f030173};
		public static final int SmoothButton_transitionDrawable = 0;
		public static final int SmoothButton_transitionDrawableLength = 1;
		public static final int SmoothButton_transitionTextColorDown = 2;
		public static final int SmoothButton_transitionTextColorUp = 3;
	}
	
	public static final class string {
		private string() {}
		public static final int controls = 2131558570;
	}
}
