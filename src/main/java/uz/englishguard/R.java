package uz.englishguard;

public final class R {
    private R() {}
    public static final class drawable { public static int ic_guard = 0x7f050006; private drawable() {} }
    public static final class xml {
        public static int file_paths = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0000;
        private xml() {}
    }
    public static final class style {
        public static int AppTheme_Base = 0x7f0a0001;
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
