/*
 * Re-exposes resource ids of the app module under nested holder classes: strings, view ids,
 * layouts and one style. Each field is a static final alias of the resource of the same name, so
 * code can refer to these names instead of R. Nothing here is computed or kept as state.
 */
package com.galvolix.fmpegmediaconverter;

import com.galvolix.videoeditor.R;

/**
 * The resource ids of the conversion screen, its notification and its service.
 */
public final class AppResources {

    /**
     * String ids for conversion failure, lack of space, completion, progress, sharing and opening,
     * plus the two notification channel names and the notification tickers, titles and summaries.
     */
    public static final class StringIds {
        public static final int fmc_convert_process_failed = R.string.fmc_convert_process_failed;
        public static final int fmc_no_left_space_title = R.string.fmc_no_left_space_title;
        public static final int fmc_no_left_space_error_msg = R.string.fmc_no_left_space_error_msg;
        public static final int fmc_convert_process_completed = R.string.fmc_convert_process_completed;
        public static final int fmc_converting = R.string.fmc_converting;
        public static final int fmc_process_one_file = R.string.fmc_process_one_file;
        public static final int fmc_invalid_command = R.string.fmc_invalid_command;
        public static final int fmc_unable_share = R.string.fmc_unable_share;
        public static final int fmc_share_using = R.string.fmc_share_using;
        public static final int fmc_open_using = R.string.fmc_open_using;
        public static final int fmc_main_channel_name = R.string.fmc_main_channel_name;
        public static final int fmc_secondary_channel_name = R.string.fmc_secondary_channel_name;
        public static final int fmc_notif_ticker_processing = R.string.fmc_notif_ticker_processing;
        public static final int fmc_notif_ticker_completed = R.string.fmc_notif_ticker_completed;
        public static final int fmc_notif_ticker_failed = R.string.fmc_notif_ticker_failed;
        public static final int fmc_notif_ticker_canceled = R.string.fmc_notif_ticker_canceled;
        public static final int fmc_notif_title_failed = R.string.fmc_notif_title_failed;
        public static final int fmc_notif_title_canceled = R.string.fmc_notif_title_canceled;
        public static final int fmc_notif_summary_progress = R.string.fmc_notif_summary_progress;
        public static final int fmc_notif_summary_click_to_play = R.string.fmc_notif_summary_click_to_play;
        public static final int fmc_notif_summary_click_here = R.string.fmc_notif_summary_click_here;
    }

    /**
     * View ids, each the R.id value of the same name. native_parant keeps the spelling of the id
     * it aliases.
     */
    public static final class IdResources {
        public static final int progress_bar = R.id.progress_bar;
        public static final int tv_convert_current = R.id.tv_convert_current;
        public static final int tv_convert_total = R.id.tv_convert_total;
        public static final int time_converted = R.id.time_converted;
        public static final int process_title = R.id.process_title;
        public static final int progress_content = R.id.progress_content;
        public static final int finishing_content = R.id.finishing_content;
        public static final int title = R.id.title;
        public static final int summary = R.id.summary;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int btn_run_in_background = R.id.btn_run_in_background;
        public static final int btn_close = R.id.btn_close;
        public static final int btn_play = R.id.btn_play;
        public static final int btn_share = R.id.btn_share;
        public static final int convert_options = R.id.convert_options;
        public static final int success_options = R.id.success_options;
        public static final int native_parant = R.id.native_parant;
    }

    /**
     * The converter activity layout and the layout used for the progress notification view.
     */
    public static final class LayoutIds {
        public static final int fmc_activity_converter = R.layout.fmc_activity_converter;
        public static final int fmc_notification_progress = R.layout.fmc_notification_progress;
    }

    /**
     * This alias points into the AppCompat library's R, not the app's, because that library
     * defines the theme.
     */
    public static final class StyleResources {
        public static final int Theme_AppCompat_Light_Dialog_MinWidth = androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_MinWidth;
    }
}
