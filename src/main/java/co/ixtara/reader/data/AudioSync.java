/*
 * Parses a JSON array of pairs into two parallel lists, word offsets and audio offsets, where
 * index i in one matches index i in the other. A null array leaves both lists empty, and a JSON
 * error stops parsing but keeps the pairs already read.
 */
package co.ixtara.reader.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioSync {
    private final ArrayList<Integer> wordsOffsets;
    private final ArrayList<Long> audioOffsets;

    public AudioSync(JSONArray audioSync) {
        wordsOffsets = new ArrayList<>();
        audioOffsets = new ArrayList<>();

        if (audioSync == null) {
            return;
        }

        try {
            for (int i = 0; i < audioSync.length(); i++) {
                // Both are read before either is added, so the lists keep the same length.
                int wordOffset = audioSync.getJSONArray(i).getInt(0);
                audioOffsets.add(audioSync.getJSONArray(i).getLong(1));
                wordsOffsets.add(wordOffset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Integer> getWordsOffsets() {
        return wordsOffsets;
    }

    public ArrayList<Long> getAudioOffsets() {
        return audioOffsets;
    }
}
