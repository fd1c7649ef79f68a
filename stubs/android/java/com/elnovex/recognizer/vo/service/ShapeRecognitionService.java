/*
 * Stands in for the separate handwriting recognition service app (package
 * com.elnovex.recognizer.vo.service, action elnovex.intent.action.GET_RECOGNIZER) and its engine,
 * which can't be had: the library's RecognitionService over a plain stand-in engine that reads
 * each stroke as a line or a loop.
 */
package com.elnovex.recognizer.vo.service;

import android.content.Context;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.InputRange;
import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.impl.FloatArrayRecognizerImpl;
import com.elnovex.recognizer.latest.impl.InputRangeImpl;
import com.elnovex.recognizer.latest.impl.remote.RecognitionService;
import com.elnovex.recognizer.latest.search.IndexBuilder;
import com.elnovex.recognizer.latest.search.Searcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ShapeRecognitionService extends RecognitionService {

    @Override
    protected RecognizerFactory getRecognizerFactory() {
        return new Engine();
    }

    /** The stand-in engine: simple recognizers only; index and search hold nothing. */
    static class Engine implements RecognizerFactory {
        public void installEngine(Context context) {
        }

        public void uninstallEngine(Context context) {
        }

        public SimpleRecognizer createSimpleRecognizer() {
            return new ShapeRecognizer();
        }

        public BackgroundRecognizer createBackgroundRecognizer() {
            throw new UnsupportedOperationException("the service makes simple recognizers");
        }

        public IndexBuilder createIndexBuilder() {
            return new IndexBuilder() {
                public void dispose() {
                }
            };
        }

        public Searcher createSearcher() {
            return new Searcher() {
                public void dispose() {
                }
            };
        }
    }

    /**
     * Strokes that overlap horizontally make one character; a character is read from its longest
     * stroke: "o" when it closes on itself, else the line "-", "\", "|" or "/" nearest its direction.
     */
    static class ShapeRecognizer extends FloatArrayRecognizerImpl implements SimpleRecognizer {
        private static final String[] LINES = { "-", "\\", "|", "/" };
        private int mSentenceSize = 5;
        private int mCharSize = 5;
        private String[] mSentences = new String[0];
        private String[][] mChars = new String[0][];
        private InputRange[] mRanges = new InputRange[0];

        public void setCharacterSet(int characterSet) {
        }

        public void setInputType(int inputType) {
        }

        public void setLanguage(int language) {
        }

        public void dispose() {
            clear();
        }

        public void setSentenceCandidateSize(int size) {
            mSentenceSize = size;
        }

        public void setCharacterCandidateSize(int size) {
            mCharSize = size;
        }

        @Override
        protected int recognize(float[][] strokes) {
            List<String[]> chars = new ArrayList<String[]>();
            List<InputRange> ranges = new ArrayList<InputRange>();
            int first = 0;
            float right = Float.NEGATIVE_INFINITY;
            for (int i = 0; i <= strokes.length; i++) {
                if (i < strokes.length && (i == first || minX(strokes[i]) <= right)) {
                    right = Math.max(right, maxX(strokes[i]));
                    continue;
                }
                int longest = first;
                for (int j = first; j < i; j++) {
                    if (length(strokes[j]) > length(strokes[longest])) {
                        longest = j;
                    }
                }
                chars.add(classify(strokes[longest]));
                ranges.add(new Range(first, i - 1, strokes[i - 1].length / 2 - 1));
                if (i < strokes.length) {
                    first = i;
                    right = maxX(strokes[i]);
                }
            }
            mChars = new String[chars.size()][];
            for (int i = 0; i < mChars.length; i++) {
                mChars[i] = Arrays.copyOf(chars.get(i), Math.min(mCharSize, chars.get(i).length));
            }
            mRanges = ranges.toArray(new InputRange[0]);
            int n = Math.min(mSentenceSize, 5);
            mSentences = new String[mChars.length == 0 ? 0 : n];
            for (int k = 0; k < mSentences.length; k++) {
                StringBuilder sb = new StringBuilder();
                for (String[] c : chars) {
                    sb.append(c[Math.min(k, c.length - 1)]);
                }
                mSentences[k] = sb.toString();
            }
            return 0;
        }

        public Result getResult() {
            final String[] sentences = mSentences;
            final String[][] chars = mChars;
            final InputRange[] ranges = mRanges;
            return new Result() {
                public String getBestCandidate() {
                    return sentences.length > 0 ? sentences[0] : "";
                }

                public String[] getSentenceCandidates() {
                    return sentences;
                }

                public String[][] getCharCandidates() {
                    return chars;
                }

                public InputRange[] splitStrokesByCharacters() {
                    return ranges;
                }
            };
        }

        private static String[] classify(float[] p) {
            int last = p.length - 2;
            final double dx = p[last] - p[0];
            final double dy = p[last + 1] - p[1];
            double angle = Math.toDegrees(Math.atan2(dy, dx));
            final double a = angle < 0 ? angle + 180 : angle;
            boolean loop = Math.hypot(dx, dy) < length(p) / 4;
            List<String> c = new ArrayList<String>(Arrays.asList(LINES));
            c.sort(new Comparator<String>() {
                public int compare(String s, String t) {
                    return Double.compare(dist(a, Arrays.asList(LINES).indexOf(s) * 45),
                            dist(a, Arrays.asList(LINES).indexOf(t) * 45));
                }
            });
            c.add(loop ? 0 : c.size(), "o");
            return c.toArray(new String[0]);
        }

        private static double dist(double a, double b) {
            double d = Math.abs(a - b);
            return Math.min(d, 180 - d);
        }

        private static float length(float[] p) {
            float l = 0;
            for (int i = 2; i + 1 < p.length; i += 2) {
                l += Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
            }
            return l;
        }

        private static float minX(float[] p) {
            float m = Float.POSITIVE_INFINITY;
            for (int i = 0; i < p.length; i += 2) {
                m = Math.min(m, p[i]);
            }
            return m;
        }

        private static float maxX(float[] p) {
            float m = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < p.length; i += 2) {
                m = Math.max(m, p[i]);
            }
            return m;
        }
    }

    /** One run from the first point of stroke start to the last point of stroke end. */
    static class Range extends InputRangeImpl {
        Range(int start, int end, int endPoint) {
            mCount = 1;
            mStartStroke = new int[] { start };
            mStartPoint = new int[] { 0 };
            mEndStroke = new int[] { end };
            mEndPoint = new int[] { endPoint };
        }
    }
}
