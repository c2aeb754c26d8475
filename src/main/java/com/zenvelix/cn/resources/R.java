package com.zenvelix.cn.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int file_paths = 2131492864;

        private xml() {
        }
    }
}
