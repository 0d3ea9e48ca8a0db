package com.DorreRa.DorreRa;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f050306;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_account_circle_24 = 0x7f07007a;
        public static int baseline_mic_none_24 = 0x7f07007b;
        public static int baseline_search_24 = 0x7f07007c;
        public static int baseline_send_24 = 0x7f07007d;
        public static int group = 0x7f07008b;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int iconbg = 0x7f0700a0;
        public static int rectangle = 0x7f0700ea;
        public static int robotlogo = 0x7f0700eb;
        public static int robott = 0x7f0700ec;
        public static int user_input_bg = 0x7f0700f0;
        public static int user_message_bg = 0x7f0700f1;
        public static int vector = 0x7f0700f2;
        public static int wel = 0x7f0700f3;
        public static int welcome = 0x7f0700f4;

        private drawable() {
        }
    }

    public static final class id {
        public static int chatRecyclerView = 0x7f080072;
        public static int imageView = 0x7f0800e2;
        public static int main = 0x7f0800f8;
        public static int messageInputLayout = 0x7f080113;
        public static int messageText = 0x7f080114;
        public static int next = 0x7f080140;
        public static int placeholderLayout = 0x7f080169;
        public static int profileImage = 0x7f08016d;
        public static int sendButton = 0x7f080192;
        public static int toolbar = 0x7f0801dc;
        public static int userInput = 0x7f0801f0;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
        public static int activity_welcom = 0x7f0b001e;
        public static int item_ai_message = 0x7f0b0031;
        public static int item_user_message = 0x7f0b0032;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_DorreRa = 0x7f100078;
        public static int Theme_DorreRa = 0x7f100275;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}
