package com.solberen.knights.legends;

import downloader.DownloaderService;

/**
 * The app's expansion-file downloader service, which AlarmReceiver starts.
 */
public class OBBDownloaderService extends DownloaderService {
}
