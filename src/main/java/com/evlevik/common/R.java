package com.evlevik.common;

public final class R {

	public static final class attr {
		public static int MagicTextView_strokeColor = 2130772181;

		public static int MagicTextView_strokeWidth = 2130772179;

		public static int activeTextColor = 2130772164;

		public static int active_button_drawable = 2130772158;

		public static int animation_duration = 2130772155;

		public static int backgroundcolor = 2130772178;

		public static int button_bg = 2130772160;

		public static int buttons_divider = 2130772161;

		public static int defaultTextColor = 2130772163;

		public static int expanded = 2130772154;

		public static int fontname = 2130772176;

		public static int foregroundcolor = 2130772177;

		public static int innerShadowColor = 2130772168;

		public static int innerShadowDx = 2130772170;

		public static int innerShadowDy = 2130772171;

		public static int innerShadowRadius = 2130772169;

		public static int list_mode = 2130772151;

		public static int my_switch_typeface = 2130772146;

		public static int outerShadowColor = 2130772172;

		public static int outerShadowDx = 2130772174;

		public static int outerShadowDy = 2130772175;

		public static int outerShadowRadius = 2130772173;

		public static int passive_button_drawable = 2130772159;

		public static int sectionHeadersIds = 2130772153;

		public static int sectionIds = 2130772152;

		public static int selectedPosition = 2130772162;

		public static int strokeJoinStyle = 2130772182;

		public static int strokeMiter = 2130772180;

		public static int switchICSStyleAttr = 2130772142;

		public static int switchMinHeight = 2130772140;

		public static int switchMinWidth = 2130772139;

		public static int switchPadding = 2130772141;

		public static int switchTextAppearanceAttrib = 2130772138;

		public static int textAllCaps = 2130772150;

		public static int textColor = 2130772143;

		public static int textColorHighlight = 2130772147;

		public static int textColorHint = 2130772148;

		public static int textColorLink = 2130772149;

		public static int textOff = 2130772133;

		public static int textOn = 2130772132;

		public static int textOnThumb = 2130772135;

		public static int textOutsideTrack = 2130772134;

		public static int textSize = 2130772144;

		public static int textStrokeColor = 2130772166;

		public static int textStrokeWidth = 2130772167;

		public static int textStyle = 2130772145;

		public static int thumb = 2130772130;

		public static int thumbTextPadding = 2130772136;

		public static int titles = 2130772156;

		public static int track = 2130772131;

		public static int trackTextPadding = 2130772137;

		public static int typeface = 2130772165;

		public static int vals = 2130772157;
	}

	public static final class id {
		public static int bevel = 2131099690;

		public static int bold = 2131099682;

		public static int collapse_toggle_button = 2131099694;

		public static int expandable = 2131099693;

		public static int expandable_toggle_button = 2131099692;

		public static int italic = 2131099683;

		public static int miter = 2131099689;

		public static int monospace = 2131099686;

		public static int multiple = 2131099688;

		public static int normal = 2131099655;

		public static int rootPanel = 2131099796;

		public static int round = 2131099691;

		public static int sans = 2131099684;

		public static int serif = 2131099685;

		public static int single = 2131099687;
	}

	public static final class layout {
		public static int calendar_list_item = 2130903062;

		public static int segmented_buttons_row = 2130903083;
	}

	public static final class styleable {

		public static final int[] AccordionView = { 2130772152, 2130772153,
				2130772154, 2130772155 };

		public static int AccordionView_animation_duration = 3;

		public static int AccordionView_expanded = 2;

		public static int AccordionView_sectionHeadersIds = 1;

		public static int AccordionView_sectionIds = 0;

		public static final int[] CustomFontTextView = { 2130772165,
				2130772166, 2130772167 };

		public static int CustomFontTextView_textStrokeColor = 1;

		public static int CustomFontTextView_textStrokeWidth = 2;

		public static int CustomFontTextView_typeface = 0;

		public static final int[] MagicTextView = { 2130772168, 2130772169,
				2130772170, 2130772171, 2130772172, 2130772173, 2130772174,
				2130772175, 2130772176, 2130772177, 2130772178, 2130772179,
				2130772180, 2130772181, 2130772182 };

		public static int MagicTextView_MagicTextView_strokeColor = 13;

		public static int MagicTextView_MagicTextView_strokeWidth = 11;

		public static int MagicTextView_backgroundcolor = 10;

		public static int MagicTextView_fontname = 8;

		public static int MagicTextView_foregroundcolor = 9;

		public static int MagicTextView_innerShadowColor = 0;

		public static int MagicTextView_innerShadowDx = 2;

		public static int MagicTextView_innerShadowDy = 3;

		public static int MagicTextView_innerShadowRadius = 1;

		public static int MagicTextView_outerShadowColor = 4;

		public static int MagicTextView_outerShadowDx = 6;

		public static int MagicTextView_outerShadowDy = 7;

		public static int MagicTextView_outerShadowRadius = 5;

		public static int MagicTextView_strokeJoinStyle = 14;

		public static int MagicTextView_strokeMiter = 12;

		public static final int[] SegmentedButtonsRow = { 2130772156,
				2130772157, 2130772158, 2130772159, 2130772160, 2130772161,
				2130772162, 2130772163, 2130772164 };

		public static int SegmentedButtonsRow_activeTextColor = 8;

		public static int SegmentedButtonsRow_active_button_drawable = 2;

		public static int SegmentedButtonsRow_button_bg = 4;

		public static int SegmentedButtonsRow_buttons_divider = 5;

		public static int SegmentedButtonsRow_defaultTextColor = 7;

		public static int SegmentedButtonsRow_passive_button_drawable = 3;

		public static int SegmentedButtonsRow_selectedPosition = 6;

		public static int SegmentedButtonsRow_titles = 0;

		public static int SegmentedButtonsRow_vals = 1;

		public static final int[] SlideExpandableListView = { 2130772151 };

		public static int SlideExpandableListView_list_mode = 0;

		public static final int[] SwitchICS = { 2130772130, 2130772131,
				2130772132, 2130772133, 2130772134, 2130772135, 2130772136,
				2130772137, 2130772138, 2130772139, 2130772140, 2130772141 };

		public static int SwitchICS_switchMinHeight = 10;

		public static int SwitchICS_switchMinWidth = 9;

		public static int SwitchICS_switchPadding = 11;

		public static int SwitchICS_switchTextAppearanceAttrib = 8;

		public static int SwitchICS_textOff = 3;

		public static int SwitchICS_textOn = 2;

		public static int SwitchICS_textOnThumb = 5;

		public static int SwitchICS_textOutsideTrack = 4;

		public static int SwitchICS_thumb = 0;

		public static int SwitchICS_thumbTextPadding = 6;

		public static int SwitchICS_track = 1;

		public static int SwitchICS_trackTextPadding = 7;

		public static final int[] switchICSTextAppearanceAttrib = { 2130772143,
				2130772144, 2130772145, 2130772146, 2130772147, 2130772148,
				2130772149, 2130772150 };

		public static int switchICSTextAppearanceAttrib_my_switch_typeface = 3;

		public static int switchICSTextAppearanceAttrib_textAllCaps = 7;

		public static int switchICSTextAppearanceAttrib_textColor = 0;

		public static int switchICSTextAppearanceAttrib_textColorHighlight = 4;

		public static int switchICSTextAppearanceAttrib_textColorHint = 5;

		public static int switchICSTextAppearanceAttrib_textColorLink = 6;

		public static int switchICSTextAppearanceAttrib_textSize = 1;

		public static int switchICSTextAppearanceAttrib_textStyle = 2;
	}
}
