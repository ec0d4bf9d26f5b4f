/*
 * Holds the identifiers, stream URL, hash pair, suggested start position and preroll setting for
 * one video. An instance is built from a media id and type, and the rest is filled in through
 * paired setters. Serializable lets it travel wherever Java serialization is used. equals and
 * hashCode compare all eight fields. isValid checks the fields that ViewershipPinger reads when it
 * builds a ping.
 */
package com.elbenia.neo.android.video;

import com.elbenia.neo.android.types.MediaType;

import java.io.Serializable;

public class VideoMetadata implements Serializable {

    /**
     * Serialized instances written with a different serialVersionUID fail to deserialize with
     * InvalidClassException, so changing it cuts off previously stored copies.
     */
    private static final long serialVersionUID = 2L;

    private Long mediaId;
    private MediaType mediaType;
    private Long videoEncodeId;
    private String videoUrl;
    private String hash;
    private String hashTime;
    private Integer suggestedSeekPoint;
    /**
     * Starts as NONE rather than null, though setPrerollSettings can still store null; equals and
     * hashCode both accept either.
     */
    private AdOption.PrerollSettings prerollSettings = AdOption.PrerollSettings.NONE;

    public VideoMetadata(Long mediaId, MediaType mediaType) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
    }

    // set

    public void setVideo(Long videoEncodeId, String videoUrl) {
        // Encode id and URL are set together; isValid needs both, and
        // VideoPlayer.unsuspendAndPrepare parses the URL.
        this.videoEncodeId = videoEncodeId;
        this.videoUrl = videoUrl;
    }

    /**
     * Hash and hash time are set as a pair, and each ping sends them side by side under "h" and
     * "ht".
     */
    public void setHash(String hash, String hashTime) {
        this.hash = hash;
        this.hashTime = hashTime;
    }

    /**
     * May stay null; VideoPlayer.onResume then falls back to position 0.
     */
    public void setSuggestedSeekPoint(Integer suggestedSeekPoint) {
        this.suggestedSeekPoint = suggestedSeekPoint;
    }

    public void setPrerollSettings(AdOption.PrerollSettings prerollSettings) {
        this.prerollSettings = prerollSettings;
    }

    // get

    public Long getMediaId() {
        return mediaId;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Long getVideoEncodeId() {
        return videoEncodeId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getHash() {
        return hash;
    }

    public String getHashTime() {
        return hashTime;
    }

    public Integer getSuggestedSeekPoint() {
        return suggestedSeekPoint;
    }

    public AdOption.PrerollSettings getPrerollSettings() {
        return prerollSettings;
    }

    // object

    @Override
    public String toString() {
        return "VideoMetadata [mediaId=" + mediaId + ", mediaType=" + mediaType + ", videoEncodeId=" + videoEncodeId + ", videoUrl=" + videoUrl + ", hash=" + hash + ", hashTime=" + hashTime + ", suggestedSeekPoint=" + suggestedSeekPoint + ", prerollSettings=" + prerollSettings + "]";
    }

    /**
     * Uses the usual 31-multiplier scheme over the same eight fields that equals compares, with a
     * null field adding 0, so equal objects always hash alike; a field added to one method must be
     * added to the other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hash == null) ? 0 : hash.hashCode());
        result = prime * result + ((hashTime == null) ? 0 : hashTime.hashCode());
        result = prime * result + ((mediaId == null) ? 0 : mediaId.hashCode());
        result = prime * result + ((mediaType == null) ? 0 : mediaType.hashCode());
        result = prime * result + ((prerollSettings == null) ? 0 : prerollSettings.hashCode());
        result = prime * result + ((suggestedSeekPoint == null) ? 0 : suggestedSeekPoint.hashCode());
        result = prime * result + ((videoEncodeId == null) ? 0 : videoEncodeId.hashCode());
        result = prime * result + ((videoUrl == null) ? 0 : videoUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The cast cannot fail because the getClass check above rejects subclasses and other
        // types.
        VideoMetadata other = (VideoMetadata) obj;
        if (hash == null) {
            if (other.hash != null)
                return false;
        } else if (!hash.equals(other.hash))
            return false;
        if (hashTime == null) {
            if (other.hashTime != null)
                return false;
        } else if (!hashTime.equals(other.hashTime))
            return false;
        if (mediaId == null) {
            if (other.mediaId != null)
                return false;
        } else if (!mediaId.equals(other.mediaId))
            return false;
        // mediaType and prerollSettings are compared by reference with != instead of equals().
        if (mediaType != other.mediaType)
            return false;
        if (prerollSettings != other.prerollSettings)
            return false;
        if (suggestedSeekPoint == null) {
            if (other.suggestedSeekPoint != null)
                return false;
        } else if (!suggestedSeekPoint.equals(other.suggestedSeekPoint))
            return false;
        if (videoEncodeId == null) {
            if (other.videoEncodeId != null)
                return false;
        } else if (!videoEncodeId.equals(other.videoEncodeId))
            return false;
        if (videoUrl == null) {
            if (other.videoUrl != null)
                return false;
        } else if (!videoUrl.equals(other.videoUrl))
            return false;
        return true;
    }

    // utility

    public boolean isValid() {
        // A null or zero id makes the object invalid; for example mediaId 0L returns false. The
        // null check comes first, so the Long is unboxed for the != 0 test only when it is
        // present. URL and hash strings only need to be non-null, so empty strings pass.
        // suggestedSeekPoint and prerollSettings are not checked.
        return this.mediaId != null && this.mediaId != 0 && this.mediaType != MediaType.UNKNOWN && this.videoEncodeId != null && this.videoEncodeId != 0 && this.videoUrl != null && this.hash != null && this.hashTime != null;
    }

}
