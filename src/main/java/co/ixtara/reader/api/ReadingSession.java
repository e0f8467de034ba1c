package co.ixtara.reader.api;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameters : <br>
 * bookId: The unique identifier for the book. (int) <br>
 * bookFileId: The unique identifier for the file of the book(int) <br>
 * uuid: The UUID (Universally Unique Identifier) to uniquely identify the reading session. (String) <br>
 * md5: The MD5 checksum of the UUID. (String) <br>
 * pagesRead: The number of pages read during the session. (int) <br>
 * startOffset: The starting offset or position in the book where the reading session started. (int) <br>
 * endOffset: The ending offset or position in the book where the reading session ended. (int) <br>
 * coveredOffset (optional): The offsets covered during the reading session. (JSONArray) <br>
 * coveredLength (optional): The lengths corresponding to the covered offsets. (JSONArray) <br>
 * startTime: The time in seconds when the reading session started. (int) <br>
 * endTime: The time in seconds when the reading session ended. (int) <br>
 * adImpressions: The number of times ads were displayed during the session. (int) <br>
 */
public class ReadingSession {

    //values that send to app
    private int bookId;
    private int bookFileId;
    private int pagesRead;
    private int startOffset;
    private int endOffset;
    private JSONArray coveredOffset;
    private JSONArray coveredLength;
    private int startTime;
    private int endTime;
    private int adImpressions;

    //values generated in toJson() when not set
    private String mUuid;
    /**
     * An MD5 is generated only together with a new UUID. If a UUID is set without an MD5, toJson
     * leaves MD5 unset.
     */
    private String mMd5;

    public ReadingSession() {

    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getPagesRead() {
        return pagesRead;
    }

    public void setPagesRead(int pagesRead) {
        this.pagesRead = pagesRead;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public JSONArray getCoveredOffset() {
        return coveredOffset;
    }

    public void setCoveredOffsetArray(int[] coveredOffset) {
        this.coveredOffset = new JSONArray(Arrays.stream(coveredOffset).boxed().collect(Collectors.toList()));
    }

    public void setCoveredOffset(JSONArray coveredOffset) {
        this.coveredOffset = coveredOffset;
    }

    public JSONArray getCoveredLength() {
        return coveredLength;
    }

    public void setCoveredLengthArray(int[] coveredLength) {
        this.coveredLength = new JSONArray(Arrays.stream(coveredLength).boxed().collect(Collectors.toList()));
    }

    public void setCoveredLength(JSONArray coveredLength) {
        this.coveredLength = coveredLength;
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * Truncates to whole seconds, e.g. 1700000000999 ms gives 1700000000. The int cast overflows
     * past 2147483647 seconds.
     */
    public void setStartTimeMillis(long milliSeconds) {
        startTime = (int) (milliSeconds / 1000);
    }

    public void setStartTime(int seconds) {
        startTime = seconds;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTimeMillis(long milliSeconds) {
        endTime = (int) (milliSeconds / 1000);
    }

    public void setEndTime(int seconds) {
        endTime = seconds;
    }

    public int getAdImpressions() {
        return adImpressions;
    }

    public void setAdImpressions(int adImpressions) {
        this.adImpressions = adImpressions;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }


    /**
     * The first call assigns a random UUID and its MD5 and stores them. Later calls and toString
     * reuse the same pair, so calling toJson changes the session. Any exception returns null
     * instead of throwing.
     */
    public JSONObject toJson() {
        try {
            if (mUuid == null) {
                mUuid = UUID.randomUUID().toString();
                mMd5 = generateMD5(mUuid);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bookId", bookId);
            jsonObject.put("bookFileId", bookFileId);
            jsonObject.put("pagesRead", pagesRead);
            jsonObject.put("startOffset", startOffset);
            jsonObject.put("endOffset", endOffset);
            // org.json's put with a null value removes the key, so unset covered arrays are left
            // out of the output.
            jsonObject.put("coveredOffset", coveredOffset);
            jsonObject.put("coveredLength", coveredLength);
            jsonObject.put("startTime", startTime);
            jsonObject.put("endTime", endTime);
            jsonObject.put("adImpressions", adImpressions);
            jsonObject.put("UUID", mUuid);
            jsonObject.put("MD5", mMd5);
            return jsonObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a string representation of the object in JSON format.
     *
     * @see #toJson()
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    public int getBookFileId() {
        return bookFileId;
    }

    public ReadingSession setBookFileId(int bookFileId) {
        this.bookFileId = bookFileId;
        return this;
    }

    /**
     * Lowercase hex of the MD5 of the input bytes, encoded in the platform default charset. UUID
     * text is ASCII, so the bytes match under common charsets.
     */
    public static String generateMD5(String input) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        assert m != null;
        // Reset the MessageDigest instance
        m.reset();

        // Update the MessageDigest instance with the message bytes
        m.update(input.getBytes());

        // Digest the message
        byte[] digest = m.digest();

        // Convert the byte array to a hexadecimal string
        BigInteger bigInt = new BigInteger(1, digest);

        // Ensure the MD5 hash is 32 characters long
        String hashText = bigInt.toString(16);
        // BigInteger drops leading zeros, so a digest starting with byte 0x0f yields 31 hex digits
        // and one "0" is prepended.
        while (hashText.length() < 32) {
            hashText = "0" + hashText;
        }

        return hashText;
    }


}
