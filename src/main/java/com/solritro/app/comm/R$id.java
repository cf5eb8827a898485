package com.solritro.app.comm;

/**
 * View ids carry type byte 0x08, so aboutButton=0x7f080033 is entry 51. Every class here shares
 * package byte 0x7f, so only the type byte keeps same-named ids apart.
 * R$id.aboutDismiss=0x7f080035 and R$string.aboutDismiss=0x7f040001 are different resources
 * despite the shared name.
 */
public final class R$id {
        /**
         * Every field is static final, so each is a constant expression usable as a switch case
         * label. Its value is copied into the calling class at compile time, so changing a value
         * here requires those callers to be rebuilt.
         */
        public R$id() {}
        /**
         * Fields are sorted by name, not by value. The lowest values are browserHome=0x00,
         * browserParent=0x01 and browserSearch=0x02. findViewById returns null when the current
         * view hierarchy holds no view with the given id.
         */
        public static final int aboutButton=0x7f080033;
        public static final int aboutDismiss=0x7f080035;
        public static final int aboutMessage=0x7f080034;
        public static final int browserCurrent=0x7f080004;
        public static final int browserEmpty=0x7f080006;
        public static final int browserEntryDir=0x7f080007;
        public static final int browserEntryFile=0x7f080008;
        public static final int browserEntryName=0x7f080009;
        public static final int browserHome=0x7f080000;
        public static final int browserHorizontal=0x7f080003;
        public static final int browserList=0x7f080005;
        public static final int browserParent=0x7f080001;
        public static final int browserSearch=0x7f080002;
        public static final int configsAdd=0x7f08000b;
        public static final int configsButton=0x7f08002e;
        public static final int configsConfirmNo=0x7f08000f;
        public static final int configsConfirmYes=0x7f08000e;
        public static final int configsEmpty=0x7f08000d;
        public static final int configsEntryDelete=0x7f080012;
        public static final int configsEntryInfo=0x7f080011;
        public static final int configsEntryName=0x7f080010;
        public static final int configsIntro=0x7f08000a;
        public static final int configsList=0x7f08000c;
        public static final int configsMenuCancel=0x7f080015;
        public static final int configsMenuDelete=0x7f080014;
        public static final int configsMenuEdit=0x7f080013;
        public static final int connectStart=0x7f080016;
        public static final int crashCancel=0x7f080018;
        public static final int crashSend=0x7f080017;
        public static final int editCaCert=0x7f080028;
        public static final int editCancel=0x7f080019;
        public static final int editDuplicateName=0x7f08001c;
        public static final int editInvalidAddress=0x7f080026;
        public static final int editLoad=0x7f080024;
        public static final int editLoaded=0x7f080023;
        public static final int editMissingConfig=0x7f080022;
        public static final int editMissingName=0x7f08001b;
        public static final int editName=0x7f08001d;
        public static final int editNameClear=0x7f08001e;
        public static final int editPersistent=0x7f080021;
        public static final int editPersistentHide1=0x7f08001f;
        public static final int editPersistentHide2=0x7f080020;
        public static final int editPkcs12=0x7f08002b;
        public static final int editRemote=0x7f080027;
        public static final int editSecretKey=0x7f08002d;
        public static final int editSummaryName=0x7f08001a;
        public static final int editTlsKey=0x7f08002c;
        public static final int editUnload=0x7f080025;
        public static final int editUserCert=0x7f080029;
        public static final int editUserKey=0x7f08002a;
        public static final int eulaAccept=0x7f080037;
        public static final int eulaDecline=0x7f080038;
        public static final int homeDuplicateDismiss=0x7f080036;
        public static final int homeFreeContent=0x7f080039;
        public static final int homeFreeDismiss=0x7f08003a;
        public static final int homeLiteDismiss=0x7f08003b;
        /**
         * homeProblems01 through homeProblems20 hold consecutive values 0x3d to 0x42, while their
         * name suffixes run 01, 02, 04, 08, 10, 20. Nothing here ties a suffix to a value, so look
         * each one up by its field.
         */
        public static final int homeProblems01=0x7f08003d;
        public static final int homeProblems02=0x7f08003e;
        public static final int homeProblems04=0x7f08003f;
        public static final int homeProblems08=0x7f080040;
        public static final int homeProblems10=0x7f080041;
        public static final int homeProblems20=0x7f080042;
        public static final int homeProblemsDismiss=0x7f080044;
        public static final int homeProblemsIntro=0x7f08003c;
        public static final int homeProblemsRefund=0x7f080043;
        public static final int homeSetupDismiss=0x7f080045;
        public static final int homeWrongVersionDismiss=0x7f080047;
        public static final int logButton=0x7f080031;
        public static final int logClear=0x7f08004b;
        public static final int logLocked=0x7f080048;
        public static final int logScroll=0x7f080049;
        public static final int logSend=0x7f08004c;
        public static final int logText=0x7f08004a;
        public static final int logZoomIn=0x7f08004d;
        public static final int logZoomOut=0x7f08004e;
        public static final int nativeButton=0x7f080046;
        public static final int prefsButton=0x7f080030;
        public static final int prefsIpv6=0x7f080051;
        public static final int prefsLogLevel=0x7f080059;
        public static final int prefsLogLevelClear=0x7f08005a;
        public static final int prefsLogLevelError=0x7f080058;
        public static final int prefsNative=0x7f080053;
        public static final int prefsOnBoot=0x7f080050;
        public static final int prefsStart=0x7f08004f;
        public static final int prefsStrip=0x7f080056;
        public static final int searchCancel=0x7f08005f;
        public static final int searchCurrent=0x7f080061;
        public static final int searchEmpty=0x7f080063;
        public static final int searchEntryDir=0x7f080065;
        public static final int searchEntryName=0x7f080064;
        public static final int searchHorizontal=0x7f080060;
        public static final int searchList=0x7f080062;
        public static final int searchMatches=0x7f08005e;
        public static final int searchPerSecond=0x7f08005d;
        public static final int searchStatus=0x7f08005b;
        public static final int searchTotal=0x7f08005c;
        public static final int setupButton=0x7f080032;
        public static final int setupStart=0x7f080066;
        public static final int setupTest=0x7f080067;
        public static final int statusButton=0x7f08002f;
        public static final int statusCancel=0x7f080073;
        public static final int statusCredEntry=0x7f080069;
        public static final int statusCredError=0x7f08006a;
        public static final int statusDisconnect=0x7f08007b;
        public static final int statusDns=0x7f080079;
        public static final int statusDown=0x7f080076;
        public static final int statusInfo=0x7f080074;
        public static final int statusKeyError=0x7f08006f;
        public static final int statusKeyPassword=0x7f080070;
        public static final int statusKeyPasswordClear=0x7f080071;
        public static final int statusLocal=0x7f080078;
        public static final int statusLogin=0x7f08006b;
        public static final int statusLoginClear=0x7f08006c;
        public static final int statusOk=0x7f080072;
        public static final int statusPassword=0x7f08006d;
        public static final int statusPasswordClear=0x7f08006e;
        public static final int statusReconnect=0x7f08007a;
        public static final int statusStatus=0x7f080068;
        public static final int statusTotal=0x7f080077;
        public static final int statusUp=0x7f080075;
        /**
         * tabletOnly1 to 4 are 0x52, 0x54, 0x55 and 0x57, interleaved with prefsNative=0x53 and
         * prefsStrip=0x56. Neither group forms a contiguous range that could be tested with a
         * bounds check.
         */
        public static final int tabletOnly1=0x7f080052;
        public static final int tabletOnly2=0x7f080054;
        public static final int tabletOnly3=0x7f080055;
        public static final int tabletOnly4=0x7f080057;
        public static final int testCancel=0x7f08007f;
        public static final int testExit=0x7f08007d;
        public static final int testFailed=0x7f080087;
        public static final int testList=0x7f080081;
        public static final int testMessageDismiss=0x7f080083;
        public static final int testMessageFail=0x7f080082;
        public static final int testPassed=0x7f080086;
        public static final int testPending=0x7f080085;
        public static final int testProgress=0x7f080089;
        public static final int testRestart=0x7f08007e;
        public static final int testSend=0x7f080080;
        public static final int testStatus=0x7f08007c;
        public static final int testTitle=0x7f080088;
        public static final int testUnknown=0x7f080084;
        /**
         * toastMessage=0x7f08008a has the highest index, 138, which gives 139 view ids from 0x00
         * to 0x8a.
         */
        public static final int toastMessage=0x7f08008a;
    }
