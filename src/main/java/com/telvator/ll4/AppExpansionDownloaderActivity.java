/*
 * Gives the expansion downloader activity a class in this app's package.
 */
package com.telvator.ll4;

import com.ralverex.expansion.ExpansionDownloaderActivity;

public class AppExpansionDownloaderActivity extends ExpansionDownloaderActivity
{
}
