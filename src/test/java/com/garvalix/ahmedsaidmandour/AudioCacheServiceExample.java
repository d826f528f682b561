/*
 * Each non-blank line is split into a command word and its argument, then mapped to a started
 * intent, a setter call or a network change. After that, what was started runs, and only the
 * broadcasts that arrived since the line began are printed. URLs from DOWNLOAD and DELETE lines
 * are kept in first-seen order for the closing report.
 */
package com.garvalix.ahmedsaidmandour;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in its host on commands of one's own, one a line of the file given as -Dcommands
 * (see README). After each line it runs what the app started and prints the broadcasts that the
 * app sent; at the end, the state of each URL named.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    @Test
    public void run() throws Exception {
        ServiceHost host = new ServiceHost();
        host.create();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that ONLINE can restore the network that OFFLINE replaced with null.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Set<String> urls = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            List<String> words = Arrays.asList(line.trim().split("\\s+"));
            String argument = words.size() > 1 ? words.get(1) : "";
            // Broadcasts before this index belong to earlier lines and are not printed again.
            int seen = host.broadcasts.size();
            System.out.println("> " + line.trim());
            switch (words.get(0)) {
                case "START":
                    host.start(new Intent(AudioCacheService.ACTION_START));
                    break;
                case "CURRENT":
                    host.service.setCurrentFile(argument, false);
                    break;
                case "LOAD":
                    host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                            .putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, argument));
                    break;
                case "SAVE":
                    host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                            .putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, argument.equals("changed") ? "" : argument)
                            .putExtra(AudioCacheService.BROADCAST_EXTRA_ONLY_IF_CHANGED, words.contains("changed")));
                    break;
                case "DOWNLOAD":
                    urls.add(argument);
                    host.start(host.download(argument, words.contains("overwrite"), words.contains("autoplay")));
                    break;
                case "DELETE":
                    urls.add(argument);
                    host.start(new Intent(AudioCacheService.ACTION_DELETE)
                            .putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, argument));
                    break;
                case "MERGE":
                    // Starts the loader directly, as the merge test does, rather than through a
                    // service action.
                    host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                            .putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, argument)
                            .putExtra(AudioCacheService.BROADCAST_EXTRA_MERGE_AND_DELETE, true));
                    break;
                case "OFFLINE":
                    shadowOf(cm).setActiveNetworkInfo(null);
                    break;
                case "ONLINE":
                    shadowOf(cm).setActiveNetworkInfo(online);
                    break;
                case "STOP":
                    // Unlike the file test, STOP does not clear AudioCacheService's registered
                    // maps before the new instance is created.
                    host.controller.destroy();
                    host.create();
                    break;
                default:
                    System.out.println("  unknown line, skipped");
            }
            host.runStarted();
            for (Intent intent : host.broadcasts.subList(seen, host.broadcasts.size())) {
                // Only the last dot-separated part is printed, so an action ending in
                // ".broadcast.LOADED" prints as LOADED, and each extra key is shortened the same
                // way.
                StringBuilder text = new StringBuilder("  " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Bundle extras = intent.getExtras();
                // A TreeSet sorts the keys, so each line prints its extras in the same order on
                // every run.
                for (String key : new TreeSet<>(extras != null ? extras.keySet() : Arrays.<String>asList())) {
                    text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(text);
            }
        }
        // Each remembered URL's state is read from the service that is running at the end, after
        // any STOP.
        for (String url : urls) {
            CacheItem item = host.service.getItem(url);
            System.out.println(url + ": " + item.status + (item.cached ? ", cached at " + item.path : ", not cached"));
        }
    }
}
