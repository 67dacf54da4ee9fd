package com.ralrivia.sleep;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int activityBackground = 0x7f06001b;
		public static int colorPrimary = 0x7f060032;
		public static int iconBackground = 0x7f06007a;
		public static int splashscreen_background = 0x7f0603c5;
	}

	public static final class drawable {
		private drawable() {}

		public static int app_assets_assets_devices_cisibmattress = 0x7f080077;
		public static int app_assets_assets_devices_cisippillow = 0x7f080078;
		public static int app_assets_assets_devices_cisiswbmattress = 0x7f080079;
		public static int app_assets_assets_dreamacademy_post_nightpostdeskv3 = 0x7f08007a;
		public static int app_assets_assets_dreamacademy_post_nightpostplanthalf = 0x7f08007b;
		public static int app_assets_assets_dreamacademy_post_nightpostplantharvested = 0x7f08007c;
		public static int app_assets_assets_dreamacademy_post_nightpostplantready = 0x7f08007d;
		public static int app_assets_assets_dreamacademy_post_nightpostplantsprout = 0x7f08007e;
		public static int app_assets_assets_dreamacademy_post_nightpostplantwither = 0x7f08007f;
		public static int app_assets_assets_dreamacademy_post_nightpostseedv1 = 0x7f080080;
		public static int app_assets_assets_dreamacademy_post_nightpoststampv2 = 0x7f080081;
		public static int app_assets_assets_dreamacademy_pressure_beltpedev2 = 0x7f080082;
		public static int app_assets_assets_dreamacademy_pressure_drillbeastv2 = 0x7f080083;
		public static int app_assets_assets_dreamacademy_pressure_insomnieyev2 = 0x7f080084;
		public static int app_assets_assets_dreamacademy_pressure_kpicardv2 = 0x7f080085;
		public static int app_assets_assets_dreamacademy_pressure_meetmolluskv2 = 0x7f080086;
		public static int app_assets_assets_dreamacademy_pressure_overtimeoctov2 = 0x7f080087;
		public static int app_assets_assets_dreamacademy_pressure_paperdragonv2 = 0x7f080088;
		public static int app_assets_assets_dreamacademy_pressure_scopefoxv2 = 0x7f080089;
		public static int app_assets_assets_dreamacademy_pressure_stampbeastv2 = 0x7f08008a;
		public static int app_assets_assets_dreamacademy_pressure_tapesnailv2 = 0x7f08008b;
		public static int app_assets_assets_dreamacademy_pressure_unreadjellyv2 = 0x7f08008c;
		public static int app_assets_assets_dreamacademy_ritual_e03half = 0x7f08008d;
		public static int app_assets_assets_dreamacademy_ritual_e03harvested = 0x7f08008e;
		public static int app_assets_assets_dreamacademy_ritual_e03ready = 0x7f08008f;
		public static int app_assets_assets_dreamacademy_ritual_e03seed = 0x7f080090;
		public static int app_assets_assets_dreamacademy_ritual_e03sprout = 0x7f080091;
		public static int app_assets_assets_dreamacademy_ritual_e03wither = 0x7f080092;
		public static int app_assets_assets_dreamacademy_ritual_e04half = 0x7f080093;
		public static int app_assets_assets_dreamacademy_ritual_e04harvested = 0x7f080094;
		public static int app_assets_assets_dreamacademy_ritual_e04ready = 0x7f080095;
		public static int app_assets_assets_dreamacademy_ritual_e04seed = 0x7f080096;
		public static int app_assets_assets_dreamacademy_ritual_e04sprout = 0x7f080097;
		public static int app_assets_assets_dreamacademy_ritual_e04wither = 0x7f080098;
		public static int app_assets_assets_dreamacademy_ritual_e05half = 0x7f080099;
		public static int app_assets_assets_dreamacademy_ritual_e05harvested = 0x7f08009a;
		public static int app_assets_assets_dreamacademy_ritual_e05ready = 0x7f08009b;
		public static int app_assets_assets_dreamacademy_ritual_e05seed = 0x7f08009c;
		public static int app_assets_assets_dreamacademy_ritual_e05sprout = 0x7f08009d;
		public static int app_assets_assets_dreamacademy_ritual_e05wither = 0x7f08009e;
		public static int app_assets_assets_dreamacademy_ritual_e06half = 0x7f08009f;
		public static int app_assets_assets_dreamacademy_ritual_e06harvested = 0x7f0800a0;
		public static int app_assets_assets_dreamacademy_ritual_e06ready = 0x7f0800a1;
		public static int app_assets_assets_dreamacademy_ritual_e06seed = 0x7f0800a2;
		public static int app_assets_assets_dreamacademy_ritual_e06sprout = 0x7f0800a3;
		public static int app_assets_assets_dreamacademy_ritual_e06wither = 0x7f0800a4;
		public static int app_assets_assets_dreamacademy_ritual_e07half = 0x7f0800a5;
		public static int app_assets_assets_dreamacademy_ritual_e07harvested = 0x7f0800a6;
		public static int app_assets_assets_dreamacademy_ritual_e07ready = 0x7f0800a7;
		public static int app_assets_assets_dreamacademy_ritual_e07seed = 0x7f0800a8;
		public static int app_assets_assets_dreamacademy_ritual_e07sprout = 0x7f0800a9;
		public static int app_assets_assets_dreamacademy_ritual_e07wither = 0x7f0800aa;
		public static int app_assets_assets_dreamacademy_ritual_e08half = 0x7f0800ab;
		public static int app_assets_assets_dreamacademy_ritual_e08harvested = 0x7f0800ac;
		public static int app_assets_assets_dreamacademy_ritual_e08ready = 0x7f0800ad;
		public static int app_assets_assets_dreamacademy_ritual_e08seed = 0x7f0800ae;
		public static int app_assets_assets_dreamacademy_ritual_e08sprout = 0x7f0800af;
		public static int app_assets_assets_dreamacademy_ritual_e08wither = 0x7f0800b0;
		public static int app_assets_assets_dreamacademy_ritual_e09half = 0x7f0800b1;
		public static int app_assets_assets_dreamacademy_ritual_e09harvested = 0x7f0800b2;
		public static int app_assets_assets_dreamacademy_ritual_e09ready = 0x7f0800b3;
		public static int app_assets_assets_dreamacademy_ritual_e09seed = 0x7f0800b4;
		public static int app_assets_assets_dreamacademy_ritual_e09sprout = 0x7f0800b5;
		public static int app_assets_assets_dreamacademy_ritual_e09wither = 0x7f0800b6;
		public static int app_assets_assets_dreamacademy_ritual_e10half = 0x7f0800b7;
		public static int app_assets_assets_dreamacademy_ritual_e10harvested = 0x7f0800b8;
		public static int app_assets_assets_dreamacademy_ritual_e10ready = 0x7f0800b9;
		public static int app_assets_assets_dreamacademy_ritual_e10seed = 0x7f0800ba;
		public static int app_assets_assets_dreamacademy_ritual_e10sprout = 0x7f0800bb;
		public static int app_assets_assets_dreamacademy_ritual_e10wither = 0x7f0800bc;
		public static int app_assets_assets_dreamacademy_ritual_e11half = 0x7f0800bd;
		public static int app_assets_assets_dreamacademy_ritual_e11harvested = 0x7f0800be;
		public static int app_assets_assets_dreamacademy_ritual_e11ready = 0x7f0800bf;
		public static int app_assets_assets_dreamacademy_ritual_e11seed = 0x7f0800c0;
		public static int app_assets_assets_dreamacademy_ritual_e11sprout = 0x7f0800c1;
		public static int app_assets_assets_dreamacademy_ritual_e11wither = 0x7f0800c2;
		public static int app_assets_assets_dreamacademy_ritual_e12half = 0x7f0800c3;
		public static int app_assets_assets_dreamacademy_ritual_e12harvested = 0x7f0800c4;
		public static int app_assets_assets_dreamacademy_ritual_e12ready = 0x7f0800c5;
		public static int app_assets_assets_dreamacademy_ritual_e12seed = 0x7f0800c6;
		public static int app_assets_assets_dreamacademy_ritual_e12sprout = 0x7f0800c7;
		public static int app_assets_assets_dreamacademy_ritual_e12wither = 0x7f0800c8;
		public static int app_assets_assets_dreamacademy_ritual_e13half = 0x7f0800c9;
		public static int app_assets_assets_dreamacademy_ritual_e13harvested = 0x7f0800ca;
		public static int app_assets_assets_dreamacademy_ritual_e13ready = 0x7f0800cb;
		public static int app_assets_assets_dreamacademy_ritual_e13seed = 0x7f0800cc;
		public static int app_assets_assets_dreamacademy_ritual_e13sprout = 0x7f0800cd;
		public static int app_assets_assets_dreamacademy_ritual_e13wither = 0x7f0800ce;
		public static int app_assets_assets_dreamacademy_ritual_e14half = 0x7f0800cf;
		public static int app_assets_assets_dreamacademy_ritual_e14harvested = 0x7f0800d0;
		public static int app_assets_assets_dreamacademy_ritual_e14ready = 0x7f0800d1;
		public static int app_assets_assets_dreamacademy_ritual_e14seed = 0x7f0800d2;
		public static int app_assets_assets_dreamacademy_ritual_e14sprout = 0x7f0800d3;
		public static int app_assets_assets_dreamacademy_ritual_e14wither = 0x7f0800d4;
		public static int app_assets_assets_dreamacademy_ritual_e15half = 0x7f0800d5;
		public static int app_assets_assets_dreamacademy_ritual_e15harvested = 0x7f0800d6;
		public static int app_assets_assets_dreamacademy_ritual_e15ready = 0x7f0800d7;
		public static int app_assets_assets_dreamacademy_ritual_e15seed = 0x7f0800d8;
		public static int app_assets_assets_dreamacademy_ritual_e15sprout = 0x7f0800d9;
		public static int app_assets_assets_dreamacademy_ritual_e15wither = 0x7f0800da;
		public static int app_assets_assets_dreamacademy_ritual_e16half = 0x7f0800db;
		public static int app_assets_assets_dreamacademy_ritual_e16harvested = 0x7f0800dc;
		public static int app_assets_assets_dreamacademy_ritual_e16ready = 0x7f0800dd;
		public static int app_assets_assets_dreamacademy_ritual_e16seed = 0x7f0800de;
		public static int app_assets_assets_dreamacademy_ritual_e16sprout = 0x7f0800df;
		public static int app_assets_assets_dreamacademy_ritual_e16wither = 0x7f0800e0;
		public static int app_assets_assets_dreamacademy_ritual_e17half = 0x7f0800e1;
		public static int app_assets_assets_dreamacademy_ritual_e17harvested = 0x7f0800e2;
		public static int app_assets_assets_dreamacademy_ritual_e17ready = 0x7f0800e3;
		public static int app_assets_assets_dreamacademy_ritual_e17seed = 0x7f0800e4;
		public static int app_assets_assets_dreamacademy_ritual_e17sprout = 0x7f0800e5;
		public static int app_assets_assets_dreamacademy_ritual_e17wither = 0x7f0800e6;
		public static int app_assets_assets_dreamacademy_ritual_e18half = 0x7f0800e7;
		public static int app_assets_assets_dreamacademy_ritual_e18harvested = 0x7f0800e8;
		public static int app_assets_assets_dreamacademy_ritual_e18ready = 0x7f0800e9;
		public static int app_assets_assets_dreamacademy_ritual_e18seed = 0x7f0800ea;
		public static int app_assets_assets_dreamacademy_ritual_e18sprout = 0x7f0800eb;
		public static int app_assets_assets_dreamacademy_ritual_e18wither = 0x7f0800ec;
		public static int app_assets_assets_dreamacademy_ritual_e19half = 0x7f0800ed;
		public static int app_assets_assets_dreamacademy_ritual_e19harvested = 0x7f0800ee;
		public static int app_assets_assets_dreamacademy_ritual_e19ready = 0x7f0800ef;
		public static int app_assets_assets_dreamacademy_ritual_e19seed = 0x7f0800f0;
		public static int app_assets_assets_dreamacademy_ritual_e19sprout = 0x7f0800f1;
		public static int app_assets_assets_dreamacademy_ritual_e19wither = 0x7f0800f2;
		public static int app_assets_assets_dreamacademy_ritual_e20half = 0x7f0800f3;
		public static int app_assets_assets_dreamacademy_ritual_e20harvested = 0x7f0800f4;
		public static int app_assets_assets_dreamacademy_ritual_e20ready = 0x7f0800f5;
		public static int app_assets_assets_dreamacademy_ritual_e20seed = 0x7f0800f6;
		public static int app_assets_assets_dreamacademy_ritual_e20sprout = 0x7f0800f7;
		public static int app_assets_assets_dreamacademy_ritual_e20wither = 0x7f0800f8;
		public static int app_assets_assets_dreamacademy_ritual_e21half = 0x7f0800f9;
		public static int app_assets_assets_dreamacademy_ritual_e21harvested = 0x7f0800fa;
		public static int app_assets_assets_dreamacademy_ritual_e21ready = 0x7f0800fb;
		public static int app_assets_assets_dreamacademy_ritual_e21seed = 0x7f0800fc;
		public static int app_assets_assets_dreamacademy_ritual_e21sprout = 0x7f0800fd;
		public static int app_assets_assets_dreamacademy_ritual_e21wither = 0x7f0800fe;
		public static int app_assets_assets_dreamacademy_ritual_e22half = 0x7f0800ff;
		public static int app_assets_assets_dreamacademy_ritual_e22harvested = 0x7f080100;
		public static int app_assets_assets_dreamacademy_ritual_e22ready = 0x7f080101;
		public static int app_assets_assets_dreamacademy_ritual_e22seed = 0x7f080102;
		public static int app_assets_assets_dreamacademy_ritual_e22sprout = 0x7f080103;
		public static int app_assets_assets_dreamacademy_ritual_e22wither = 0x7f080104;
		public static int app_assets_assets_dreamacademy_ritual_e23half = 0x7f080105;
		public static int app_assets_assets_dreamacademy_ritual_e23harvested = 0x7f080106;
		public static int app_assets_assets_dreamacademy_ritual_e23ready = 0x7f080107;
		public static int app_assets_assets_dreamacademy_ritual_e23seed = 0x7f080108;
		public static int app_assets_assets_dreamacademy_ritual_e23sprout = 0x7f080109;
		public static int app_assets_assets_dreamacademy_ritual_e23wither = 0x7f08010a;
		public static int app_assets_assets_dreamacademy_ritual_e24half = 0x7f08010b;
		public static int app_assets_assets_dreamacademy_ritual_e24harvested = 0x7f08010c;
		public static int app_assets_assets_dreamacademy_ritual_e24ready = 0x7f08010d;
		public static int app_assets_assets_dreamacademy_ritual_e24seed = 0x7f08010e;
		public static int app_assets_assets_dreamacademy_ritual_e24sprout = 0x7f08010f;
		public static int app_assets_assets_dreamacademy_ritual_e24wither = 0x7f080110;
		public static int app_assets_assets_dreamacademy_ritual_e25half = 0x7f080111;
		public static int app_assets_assets_dreamacademy_ritual_e25harvested = 0x7f080112;
		public static int app_assets_assets_dreamacademy_ritual_e25ready = 0x7f080113;
		public static int app_assets_assets_dreamacademy_ritual_e25seed = 0x7f080114;
		public static int app_assets_assets_dreamacademy_ritual_e25sprout = 0x7f080115;
		public static int app_assets_assets_dreamacademy_ritual_e25wither = 0x7f080116;
		public static int app_assets_assets_dreamacademy_ritual_e26half = 0x7f080117;
		public static int app_assets_assets_dreamacademy_ritual_e26harvested = 0x7f080118;
		public static int app_assets_assets_dreamacademy_ritual_e26ready = 0x7f080119;
		public static int app_assets_assets_dreamacademy_ritual_e26seed = 0x7f08011a;
		public static int app_assets_assets_dreamacademy_ritual_e26sprout = 0x7f08011b;
		public static int app_assets_assets_dreamacademy_ritual_e26wither = 0x7f08011c;
		public static int app_assets_assets_dreamacademy_ritual_e27half = 0x7f08011d;
		public static int app_assets_assets_dreamacademy_ritual_e27harvested = 0x7f08011e;
		public static int app_assets_assets_dreamacademy_ritual_e27ready = 0x7f08011f;
		public static int app_assets_assets_dreamacademy_ritual_e27seed = 0x7f080120;
		public static int app_assets_assets_dreamacademy_ritual_e27sprout = 0x7f080121;
		public static int app_assets_assets_dreamacademy_ritual_e27wither = 0x7f080122;
		public static int app_assets_assets_dreamacademy_ritual_e28half = 0x7f080123;
		public static int app_assets_assets_dreamacademy_ritual_e28harvested = 0x7f080124;
		public static int app_assets_assets_dreamacademy_ritual_e28ready = 0x7f080125;
		public static int app_assets_assets_dreamacademy_ritual_e28seed = 0x7f080126;
		public static int app_assets_assets_dreamacademy_ritual_e28sprout = 0x7f080127;
		public static int app_assets_assets_dreamacademy_ritual_e28wither = 0x7f080128;
		public static int app_assets_assets_dreamacademy_ritual_e29half = 0x7f080129;
		public static int app_assets_assets_dreamacademy_ritual_e29harvested = 0x7f08012a;
		public static int app_assets_assets_dreamacademy_ritual_e29ready = 0x7f08012b;
		public static int app_assets_assets_dreamacademy_ritual_e29seed = 0x7f08012c;
		public static int app_assets_assets_dreamacademy_ritual_e29sprout = 0x7f08012d;
		public static int app_assets_assets_dreamacademy_ritual_e29wither = 0x7f08012e;
		public static int app_assets_assets_dreamacademy_ritual_e30half = 0x7f08012f;
		public static int app_assets_assets_dreamacademy_ritual_e30harvested = 0x7f080130;
		public static int app_assets_assets_dreamacademy_ritual_e30ready = 0x7f080131;
		public static int app_assets_assets_dreamacademy_ritual_e30seed = 0x7f080132;
		public static int app_assets_assets_dreamacademy_ritual_e30sprout = 0x7f080133;
		public static int app_assets_assets_dreamacademy_ritual_e30wither = 0x7f080134;
		public static int app_assets_assets_dreamacademy_seal_sealbottleemptyv5 = 0x7f080135;
		public static int app_assets_assets_dreamacademy_seal_sealplanthalf = 0x7f080136;
		public static int app_assets_assets_dreamacademy_seal_sealplantharvested = 0x7f080137;
		public static int app_assets_assets_dreamacademy_seal_sealplantready = 0x7f080138;
		public static int app_assets_assets_dreamacademy_seal_sealplantsprout = 0x7f080139;
		public static int app_assets_assets_dreamacademy_seal_sealplantwither = 0x7f08013a;
		public static int app_assets_assets_dreamacademy_seal_sealseedorbhd = 0x7f08013b;
		public static int app_assets_assets_dreamacademy_seal_sealseedorbv5 = 0x7f08013c;
		public static int app_assets_assets_dreamacademy_seal_sealseedplot = 0x7f08013d;
		public static int app_assets_assets_dreamacademy_seal_sealwaxstampv3 = 0x7f08013e;
		public static int app_assets_assets_gardenmoonlightscene = 0x7f08013f;
		public static int app_assets_assets_gardenplanthalf = 0x7f080140;
		public static int app_assets_assets_gardenplantharvested = 0x7f080141;
		public static int app_assets_assets_gardenplantready = 0x7f080142;
		public static int app_assets_assets_gardenplantseed = 0x7f080143;
		public static int app_assets_assets_gardenplantsprout = 0x7f080144;
		public static int app_assets_assets_gardenplantwither = 0x7f080145;
		public static int app_assets_assets_homefunchapter7 = 0x7f080146;
		public static int app_assets_assets_homefundreamrecord = 0x7f080147;
		public static int app_assets_assets_homefungarden = 0x7f080148;
		public static int app_assets_assets_homefuninterpret = 0x7f080149;
		public static int app_assets_assets_homefunpressure = 0x7f08014a;
		public static int app_assets_assets_homefunstandin = 0x7f08014b;
		public static int app_assets_assets_homeoverviewatmosphere = 0x7f08014c;
		public static int app_assets_assets_hometonightmeditation = 0x7f08014d;
		public static int app_assets_assets_hometonightmorningcheckin = 0x7f08014e;
		public static int app_assets_assets_hometonightsleepgoods = 0x7f08014f;
		public static int app_assets_assets_hometonightwhitenoise = 0x7f080150;
		public static int app_assets_assets_hometoolsdevice = 0x7f080151;
		public static int app_assets_assets_hometoolsexpert = 0x7f080152;
		public static int app_assets_assets_hometoolsmonitor = 0x7f080153;
		public static int app_assets_assets_hometoolsstory = 0x7f080154;
		public static int app_assets_assets_logomark = 0x7f080155;
		public static int app_assets_assets_meditationbodymannequin = 0x7f080156;
		public static int app_assets_assets_soundart_soundherorainnight = 0x7f080157;
		public static int app_assets_assets_soundart_soundrecipeoceanbreeze = 0x7f080158;
		public static int app_assets_assets_soundart_soundrecipewarmhearth = 0x7f080159;
		public static int app_assets_assets_soundart_soundscenebrook = 0x7f08015a;
		public static int app_assets_assets_soundart_soundscenecampfire = 0x7f08015b;
		public static int app_assets_assets_soundart_soundscenecountryside = 0x7f08015c;
		public static int app_assets_assets_soundart_soundscenecrickets = 0x7f08015d;
		public static int app_assets_assets_soundart_soundscenefireloop = 0x7f08015e;
		public static int app_assets_assets_soundart_soundscenefireplace = 0x7f08015f;
		public static int app_assets_assets_soundart_soundsceneforest = 0x7f080160;
		public static int app_assets_assets_soundart_soundsceneforestnight = 0x7f080161;
		public static int app_assets_assets_soundart_soundscenehearthrecipe = 0x7f080162;
		public static int app_assets_assets_soundart_soundscenenightinsects = 0x7f080163;
		public static int app_assets_assets_soundart_soundscenenoisebrown = 0x7f080164;
		public static int app_assets_assets_soundart_soundscenenoisemask = 0x7f080165;
		public static int app_assets_assets_soundart_soundscenenoisepink = 0x7f080166;
		public static int app_assets_assets_soundart_soundscenenoisewhite = 0x7f080167;
		public static int app_assets_assets_soundart_soundsceneocean = 0x7f080168;
		public static int app_assets_assets_soundart_soundsceneoceanbirds = 0x7f080169;
		public static int app_assets_assets_soundart_soundscenerainpuddle = 0x7f08016a;
		public static int app_assets_assets_soundart_soundscenerainterrace = 0x7f08016b;
		public static int app_assets_assets_soundart_soundscenerainthunder = 0x7f08016c;
		public static int app_assets_assets_soundart_soundscenerainumbrella = 0x7f08016d;
		public static int app_assets_assets_soundart_soundscenerainwindow = 0x7f08016e;
		public static int app_assets_assets_soundart_soundscenestream = 0x7f08016f;
		public static int app_assets_assets_soundart_soundscenewaterfall = 0x7f080170;
		public static int app_assets_assets_soundart_soundscenewind = 0x7f080171;
		public static int app_assets_assets_soundart_soundscenewindchimney = 0x7f080172;
		public static int app_assets_assets_soundart_soundscenewindgrass = 0x7f080173;
		public static int app_assets_assets_xiaomianblink = 0x7f080174;
		public static int app_assets_assets_xiaomianopen = 0x7f080175;
		public static int ic_launcher_background = 0x7f0801fd;
		public static int rn_edit_text_material = 0x7f0802a6;
		public static int splashscreen_branding = 0x7f0802a8;
		public static int splashscreen_logo = 0x7f0802a9;
		public static int xm_home_fun_chapter7 = 0x7f0802ad;
		public static int xm_home_fun_dream_record = 0x7f0802ae;
		public static int xm_home_fun_garden = 0x7f0802af;
		public static int xm_home_fun_interpret = 0x7f0802b0;
		public static int xm_home_fun_pressure = 0x7f0802b1;
		public static int xm_home_fun_standin = 0x7f0802b2;
		public static int xm_home_tonight_meditation = 0x7f0802b3;
		public static int xm_home_tonight_morning_checkin = 0x7f0802b4;
		public static int xm_home_tonight_sleep_goods = 0x7f0802b5;
		public static int xm_home_tonight_white_noise = 0x7f0802b6;
		public static int xm_home_tools_device = 0x7f0802b7;
		public static int xm_home_tools_expert = 0x7f0802b8;
		public static int xm_home_tools_monitor = 0x7f0802b9;
		public static int xm_home_tools_story = 0x7f0802ba;
	}

	public static final class integer {
		private integer() {}

		public static int react_native_dev_server_port = 0x7f0b0049;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f100000;
		public static int ic_launcher_background = 0x7f100001;
		public static int ic_launcher_foreground = 0x7f100002;
		public static int ic_launcher_monochrome = 0x7f100003;
		public static int ic_launcher_round = 0x7f100004;
	}

	public static final class raw {
		private raw() {}

		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_100thin_inter_100thin = 0x7f120000;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 0x7f120001;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 0x7f120002;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 0x7f120003;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_300light_inter_300light = 0x7f120004;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 0x7f120005;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_400regular_inter_400regular = 0x7f120006;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 0x7f120007;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_500medium_inter_500medium = 0x7f120008;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 0x7f120009;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 0x7f12000a;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 0x7f12000b;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_700bold_inter_700bold = 0x7f12000c;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 0x7f12000d;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 0x7f12000e;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 0x7f12000f;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_900black_inter_900black = 0x7f120010;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 0x7f120011;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_quicksand_300light_quicksand_300light = 0x7f120012;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_quicksand_400regular_quicksand_400regular = 0x7f120013;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_quicksand_500medium_quicksand_500medium = 0x7f120014;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_quicksand_600semibold_quicksand_600semibold = 0x7f120015;
		public static int app_assets_____users_pj_workbuddy_20260605163650_xiaomianai_sleepapprn_node_modules_expogooglefonts_quicksand_700bold_quicksand_700bold = 0x7f120016;
		public static int app_assets_assets_sounds_noisebrown = 0x7f120017;
		public static int app_assets_assets_sounds_noisepink = 0x7f120018;
		public static int app_assets_assets_sounds_noisewhite = 0x7f120019;
		public static int keep = 0x7f12001b;
	}

	public static final class string {
		private string() {}

		public static int app_name = 0x7f13002c;
		public static int expo_runtime_version = 0x7f1300da;
		public static int expo_splash_screen_resize_mode = 0x7f1300db;
		public static int react_native_dev_server_ip = 0x7f13016d;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 0x7f14000d;
		public static int Theme_App_SplashScreen = 0x7f140286;
	}

	public static final class xml {
		private xml() {}

		public static int backup_rules = 0x7f160000;
		public static int data_extraction_rules = 0x7f160003;
		public static int network_security_config = 0x7f16000a;
	}
}
