package com.selrelix.panoplanetwallpaper;

public final class R
	{
	public static final class array
		{
		public static final int default_images_names=0x7f060008;
		public static final int default_images_values=0x7f060009;
		public static final int image_quality_entries=0x7f060006;
		public static final int image_quality_values=0x7f060007;
		public static final int input_entries=0x7f060000;
		public static final int input_values=0x7f060001;
		public static final int multitouch_entries=0x7f060004;
		public static final int multitouch_values=0x7f060005;
		public static final int quality_entries=0x7f060002;
		public static final int quality_values=0x7f060003;
		}
	public static final class attr
		{
        }
	public static final class drawable
		{
		public static final int back=0x7f020000;
		public static final int folder=0x7f020001;
		public static final int i1=0x7f020002;
		public static final int i2=0x7f020003;
		public static final int i3=0x7f020004;
		public static final int i4=0x7f020005;
		public static final int icon=0x7f020006;
		public static final int image=0x7f020007;
		public static final int list=0x7f020008;
		public static final int list_background=0x7f020009;
		public static final int list_pressed=0x7f02000a;
		}
	public static final class id
		{
		public static final int icon=0x7f070000;
		public static final int label=0x7f070001;
		}
	public static final class layout
		{
		public static final int customlist=0x7f030000;
		}
	public static final class string
		{
		public static final int app_name=0x7f050000;
		public static final int battery=0x7f050013;
		public static final int changeLog=0x7f050016;
		public static final int changeLogValue=0x7f050015;
		public static final int default_image=0x7f050010;
		public static final int default_images_summary=0x7f050018;
		public static final int description=0x7f050001;
		public static final int fromSD_summary=0x7f050017;
		public static final int image=0x7f05000a;
		public static final int image_folder=0x7f05000d;
		public static final int image_folder_summary=0x7f05000e;
		public static final int image_selection=0x7f05000c;
		public static final int image_summary=0x7f05000b;
		public static final int input_move=0x7f050003;
		public static final int input_move_summary=0x7f050004;
		public static final int input_multitouch=0x7f050006;
		public static final int inputs=0x7f050005;
		public static final int loading=0x7f05001b;
		public static final int loading_image=0x7f05001d;
		public static final int loading_xml=0x7f05001c;
		public static final int multitouch_summary=0x7f050014;
		public static final int name=0x7f050002;
		public static final int no_image=0x7f05000f;
		public static final int projection=0x7f050008;
		public static final int projection_summary=0x7f050009;
		public static final int put_images=0x7f050012;
		public static final int quality=0x7f050007;
		public static final int re_download=0x7f05001a;
		public static final int scroll=0x7f050019;
		public static final int select_image=0x7f050011;
		public static final int server=0x7f05001e;
		public static final int server_summary=0x7f05001f;
		}
	public static final class xml
		{
		public static final int prefs=0x7f040000;
		public static final int wall=0x7f040001;
		}
	}
