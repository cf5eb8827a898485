package com.solritro.app.comm;

/**
 * String ids carry type byte 0x04 and run from 0x7f040000 (aboutTitle) to 0x7f0400e4
 * (disconnectFirst), 229 entries. Here, unlike the drawables, index order does not follow name
 * order. aboutTitle=0x00 sorts after aboutDismiss=0x01, so a field's neighbour in this list does
 * not predict its value.
 */
public final class R$string {
        /**
         * Each field is a compile-time constant copied into its callers, so a changed value
         * reaches them only after they are recompiled.
         */
        public R$string() {}
        /**
         * Each value must match its entry in the packaged resource table. A string id absent from
         * the table makes getString throw Resources.NotFoundException. An id that points at
         * another entry shows the wrong text with no error.
         */
        public static final int aboutDismiss=0x7f040001;
        public static final int aboutMessage=0x7f040002;
        public static final int aboutTitle=0x7f040000;
        public static final int browserEmpty=0x7f040030;
        public static final int browserHome=0x7f04002d;
        public static final int browserParent=0x7f04002e;
        public static final int browserSearch=0x7f04002f;
        public static final int browserTitle=0x7f04002c;
        public static final int configsAdd=0x7f0400bc;
        public static final int configsConfirmNo=0x7f0400c4;
        public static final int configsConfirmTitle=0x7f0400c2;
        public static final int configsConfirmYes=0x7f0400c3;
        public static final int configsEmpty=0x7f0400bd;
        /**
         * configsIntro1 and configsIntro2 are adjacent at 0xba and 0xbb. A value computed by
         * adding to configsIntro1 is still not checked by the compiler, so name each field.
         */
        public static final int configsIntro1=0x7f0400ba;
        public static final int configsIntro2=0x7f0400bb;
        public static final int configsMenuCancel=0x7f0400c1;
        public static final int configsMenuDelete=0x7f0400c0;
        public static final int configsMenuEdit=0x7f0400bf;
        public static final int configsMenuTitle=0x7f0400be;
        public static final int configsTitle=0x7f0400b9;
        public static final int connectIntro1=0x7f040074;
        public static final int connectStart=0x7f040079;
        /**
         * connectStep1 to 4 occupy 0x75 to 0x78, and connectStart follows at 0x79. Adding 4 to
         * connectStep1 therefore lands on connectStart, not a fifth step.
         */
        public static final int connectStep1=0x7f040075;
        public static final int connectStep2=0x7f040076;
        public static final int connectStep3=0x7f040077;
        public static final int connectStep4=0x7f040078;
        public static final int connectTitle=0x7f040073;
        public static final int crashCancel=0x7f04000a;
        public static final int crashMessage=0x7f040008;
        public static final int crashSend=0x7f040009;
        public static final int crashTitle=0x7f040007;
        public static final int disconnectFirst=0x7f0400e4;
        public static final int editCancel=0x7f0400a5;
        public static final int editDuplicateName=0x7f0400a9;
        public static final int editError=0x7f0400ac;
        public static final int editExternalFileReferences=0x7f0400af;
        public static final int editInline=0x7f0400a4;
        public static final int editIntro=0x7f04008c;
        public static final int editInvalidAddress=0x7f0400ab;
        public static final int editInvalidFileReference=0x7f0400b2;
        public static final int editLoad=0x7f0400a6;
        public static final int editLoadError=0x7f0400ad;
        public static final int editMissingConfig=0x7f0400aa;
        public static final int editMissingName=0x7f0400a8;
        public static final int editMultipleOvpnFiles=0x7f0400b0;
        public static final int editNameHint=0x7f0400b4;
        public static final int editNoOvpnFile=0x7f0400b1;
        public static final int editNoTun=0x7f0400b3;
        public static final int editNone=0x7f0400a2;
        public static final int editSaveError=0x7f0400ae;
        public static final int editSummaryCaCert=0x7f040097;
        public static final int editSummaryConfig=0x7f040093;
        public static final int editSummaryNamePhone=0x7f04008f;
        public static final int editSummaryNameTablet=0x7f04008e;
        public static final int editSummaryPersistent=0x7f040091;
        public static final int editSummaryPkcs12=0x7f04009d;
        public static final int editSummaryRemote=0x7f040095;
        public static final int editSummarySecretKey=0x7f0400a1;
        public static final int editSummaryTlsKey=0x7f04009f;
        public static final int editSummaryUserCert=0x7f040099;
        public static final int editSummaryUserKey=0x7f04009b;
        public static final int editTitle=0x7f04008b;
        public static final int editTitleCaCert=0x7f040096;
        public static final int editTitleConfig=0x7f040092;
        public static final int editTitleName=0x7f04008d;
        public static final int editTitlePersistent=0x7f040090;
        public static final int editTitlePkcs12=0x7f04009c;
        public static final int editTitleRemote=0x7f040094;
        public static final int editTitleSecretKey=0x7f0400a0;
        public static final int editTitleTlsKey=0x7f04009e;
        public static final int editTitleUserCert=0x7f040098;
        public static final int editTitleUserKey=0x7f04009a;
        public static final int editUnknown=0x7f0400a3;
        public static final int editUnload=0x7f0400a7;
        public static final int eulaAccept=0x7f040004;
        public static final int eulaDecline=0x7f040005;
        public static final int eulaMessage=0x7f040006;
        public static final int eulaTitle=0x7f040003;
        public static final int homeAbout=0x7f040012;
        public static final int homeConnect=0x7f04000d;
        public static final int homeDuplicateDismiss=0x7f040022;
        public static final int homeDuplicateMessage=0x7f040021;
        public static final int homeDuplicateTitle=0x7f040020;
        public static final int homeFreeContent=0x7f04001e;
        public static final int homeFreeDismiss=0x7f04001f;
        public static final int homeFreeTitle=0x7f04001d;
        public static final int homeLiteDismiss=0x7f040025;
        public static final int homeLiteMessage=0x7f040024;
        public static final int homeLiteTitle=0x7f040023;
        public static final int homeLog=0x7f04000f;
        /**
         * A homeProblems view id must be matched to its text through the named fields.
         * R$id.homeProblems01 is 0x7f08003d and R$string.homeProblems01 is 0x7f040015, which
         * differ in both type byte and index.
         */
        public static final int homeProblems01=0x7f040015;
        public static final int homeProblems02=0x7f040016;
        public static final int homeProblems04=0x7f040017;
        public static final int homeProblems08=0x7f040018;
        public static final int homeProblems10=0x7f040019;
        public static final int homeProblems20=0x7f04001a;
        public static final int homeProblemsDismiss=0x7f04001c;
        public static final int homeProblemsIntro=0x7f040014;
        public static final int homeProblemsRefund=0x7f04001b;
        public static final int homeProblemsTitle=0x7f040013;
        public static final int homeSettings=0x7f040010;
        public static final int homeSetup=0x7f040011;
        public static final int homeSetupDismiss=0x7f040028;
        public static final int homeSetupMessage=0x7f040027;
        public static final int homeSetupTitle=0x7f040026;
        public static final int homeStatus=0x7f04000e;
        public static final int homeTunnels=0x7f04000c;
        public static final int homeWrongVersionDismiss=0x7f04002b;
        public static final int homeWrongVersionMessage=0x7f04002a;
        public static final int homeWrongVersionTitle=0x7f040029;
        public static final int logClear=0x7f0400b7;
        public static final int logLocked=0x7f0400b6;
        public static final int logSend=0x7f0400b8;
        public static final int logTitle=0x7f0400b5;
        public static final int pageCompressionError=0x7f04000b;
        public static final int prefsIntro=0x7f04007b;
        public static final int prefsLogLevelAccepted=0x7f040089;
        public static final int prefsLogLevelError=0x7f040088;
        public static final int prefsSaveError=0x7f04008a;
        public static final int prefsSummaryIpv6=0x7f040081;
        public static final int prefsSummaryLogLevel=0x7f040087;
        public static final int prefsSummaryNative=0x7f040083;
        public static final int prefsSummaryOnBoot=0x7f04007f;
        public static final int prefsSummaryStart=0x7f04007d;
        public static final int prefsSummaryStrip=0x7f040085;
        public static final int prefsTitle=0x7f04007a;
        public static final int prefsTitleIpv6=0x7f040080;
        public static final int prefsTitleLogLevel=0x7f040086;
        public static final int prefsTitleNative=0x7f040082;
        public static final int prefsTitleOnBoot=0x7f04007e;
        public static final int prefsTitleStart=0x7f04007c;
        public static final int prefsTitleStrip=0x7f040084;
        public static final int searchAborted=0x7f040034;
        public static final int searchCancel=0x7f040039;
        public static final int searchComplete=0x7f040033;
        public static final int searchEmpty=0x7f04003a;
        public static final int searchMatch=0x7f040037;
        public static final int searchMatches=0x7f040038;
        public static final int searchPerSecond=0x7f040036;
        public static final int searchRunning=0x7f040032;
        public static final int searchTitle=0x7f040031;
        public static final int searchTotal=0x7f040035;
        public static final int setupIntro1=0x7f04003c;
        public static final int setupIntro2=0x7f04003d;
        public static final int setupIntro3=0x7f040048;
        public static final int setupIntro4=0x7f040049;
        public static final int setupStart=0x7f04004a;
        public static final int setupStep1=0x7f04003e;
        /**
         * By name, setupStep10=0x47 sorts between setupStep1 and setupStep2, but by value it comes
         * last, after setupStep9=0x46. Steps 1 to 10 are consecutive from 0x3e, and setupIntro3
         * and setupIntro4 resume at 0x48 and 0x49, after setupIntro1 and 2 at 0x3c and 0x3d.
         */
        public static final int setupStep10=0x7f040047;
        public static final int setupStep2=0x7f04003f;
        public static final int setupStep3=0x7f040040;
        public static final int setupStep4=0x7f040041;
        public static final int setupStep5=0x7f040042;
        public static final int setupStep6=0x7f040043;
        public static final int setupStep7=0x7f040044;
        public static final int setupStep8=0x7f040045;
        public static final int setupStep9=0x7f040046;
        public static final int setupTest=0x7f04004b;
        public static final int setupTitle=0x7f04003b;
        public static final int statusCancel=0x7f0400c7;
        public static final int statusConfigError=0x7f0400d1;
        public static final int statusConnected=0x7f0400d0;
        public static final int statusConnecting=0x7f0400cf;
        public static final int statusCredAuthError=0x7f0400d2;
        public static final int statusCredAuthMissing=0x7f0400d4;
        public static final int statusDisconnect=0x7f0400c8;
        public static final int statusDisconnected=0x7f0400cd;
        public static final int statusDisconnectedLite=0x7f0400ce;
        public static final int statusDns=0x7f0400dc;
        public static final int statusDnsNone=0x7f0400dd;
        public static final int statusDown=0x7f0400d8;
        public static final int statusError=0x7f0400d6;
        public static final int statusKeyAuthError=0x7f0400d3;
        public static final int statusKeyAuthMissing=0x7f0400d5;
        public static final int statusKeyPassword=0x7f0400cc;
        public static final int statusLocal=0x7f0400da;
        public static final int statusLocalNone=0x7f0400db;
        public static final int statusLogin=0x7f0400ca;
        public static final int statusNone=0x7f0400de;
        public static final int statusOk=0x7f0400c6;
        public static final int statusPassword=0x7f0400cb;
        public static final int statusReconnect=0x7f0400c9;
        public static final int statusTitle=0x7f0400c5;
        public static final int statusTotal=0x7f0400d9;
        public static final int statusUp=0x7f0400d7;
        public static final int testAborted=0x7f040051;
        public static final int testAborting=0x7f040050;
        public static final int testCancel=0x7f04006d;
        public static final int testComplete=0x7f04004f;
        public static final int testConnecting=0x7f04004e;
        public static final int testError=0x7f040052;
        public static final int testExit=0x7f04006b;
        public static final int testMessageAlways=0x7f040071;
        public static final int testMessageDismiss=0x7f040072;
        public static final int testMessageFail=0x7f040070;
        public static final int testMessageTitle=0x7f04006f;
        public static final int testRestart=0x7f04006c;
        public static final int testRunning=0x7f04004d;
        public static final int testSend=0x7f04006e;
        public static final int testTitle=0x7f04004c;
        /**
         * There is not one testTitle per number. 01, 04, 05 and 06 each have an Ics twin placed
         * right after them, so testTitle01 is 0x53, testTitle02 is 0x55 and testTitle20 ends at
         * 0x6a. Indexing by number from testTitle01 goes wrong from 02 onward: testTitle01 + 1 is
         * testTitle01Ics.
         */
        public static final int testTitle01=0x7f040053;
        public static final int testTitle01Ics=0x7f040054;
        public static final int testTitle02=0x7f040055;
        public static final int testTitle03=0x7f040056;
        public static final int testTitle04=0x7f040057;
        public static final int testTitle04Ics=0x7f040058;
        public static final int testTitle05=0x7f040059;
        public static final int testTitle05Ics=0x7f04005a;
        public static final int testTitle06=0x7f04005b;
        public static final int testTitle06Ics=0x7f04005c;
        public static final int testTitle07=0x7f04005d;
        public static final int testTitle08=0x7f04005e;
        public static final int testTitle09=0x7f04005f;
        public static final int testTitle10=0x7f040060;
        public static final int testTitle11=0x7f040061;
        public static final int testTitle12=0x7f040062;
        public static final int testTitle13=0x7f040063;
        public static final int testTitle14=0x7f040064;
        public static final int testTitle15=0x7f040065;
        public static final int testTitle16=0x7f040066;
        public static final int testTitle17=0x7f040067;
        public static final int testTitle18=0x7f040068;
        public static final int testTitle19=0x7f040069;
        public static final int testTitle20=0x7f04006a;
        /**
         * The ticker strings sit at 0xdf to 0xe3. The highest string index is disconnectFirst at
         * 0xe4, which appears earlier in this list only because of its name.
         */
        public static final int tickerTest=0x7f0400e0;
        public static final int tickerTextConnected=0x7f0400e3;
        public static final int tickerTextDisconnected=0x7f0400e1;
        public static final int tickerTextError=0x7f0400e2;
        public static final int tickerTitle=0x7f0400df;
    }
