/*
 * Media helpers for encoder setup and probing: they build H.264 and AAC MediaFormats, find the
 * first video and audio tracks in an extractor, read container metadata, extract thumbnails on a
 * background task, and wrap the fast-start conversion. probeMetadata combines findTracks with
 * MediaMetadataRetriever. Both video format builders round width and height up to multiples of 16
 * through alignTo16.
 */
package video.movieous.engine.media.util;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import video.movieous.engine.core.util.ParseUtils;
import video.movieous.engine.media.audio.converter.AudioConverter;
import video.movieous.media.UConstants;
import video.movieous.media.ULog;
import video.movieous.media.base.thread.TaskScheduler;
import video.movieous.media.base.thread.TaskScheduler.BackgroundTask;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.media.base.util.FileUtils;
import video.movieous.media.base.callback.SingleCallback;

public class MediaUtil {
  /**
   * Filled by probeMetadata; if probing fails every field keeps its default value. toString leaves
   * out the track flags, sample rate and channel count.
   */
  public static class Metadata {
    public String mimeType;
    public int width;
    public int height;
    public long duration;
    public int rotation;
    public int tracks;
    public int bitrate;
    public boolean hasVideo;
    public boolean hasAudio;
    public int sampleRate;
    public int channelCount;

    @Override
    public String toString() {
      return "Metadata{" +
          "mimeType='" + mimeType + '\'' +
          ", width=" + width +
          ", height=" + height +
          ", duration=" + duration +
          ", rotation=" + rotation +
          ", tracks=" + tracks +
          ", bitrate=" + bitrate +
          '}';
    }
  }

  /**
   * Rounds up to the next multiple of 16: 1080 becomes 1088, and 720 stays 720. For a negative
   * value the remainder is never positive, so -5 is returned unchanged.
   */
  public static int alignTo16(int value) {
    if (value % 16 > 0) {
      value = value / 16 * 16 + 16;
    }
    return value;
  }

  public static MediaFormat createAvcFormat(int width, int height, int bitRate, int colorFormat) {
    MediaFormat mediaFormat =
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, alignTo16(width), alignTo16(height));
    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    // The frame rate comes from UConstants.VIDEO_FPS; createAvcFormatWithProfile overwrites it.
    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, UConstants.VIDEO_FPS);
    return mediaFormat;
  }

  public static MediaFormat createAvcFormatWithProfile(int width,
                                                       int height,
                                                       int bitRate,
                                                       int frameRate,
                                                       int profile,
                                                       int colorFormat) {
    ULog.i("MediaUtil", "create video format: w = " + width + ", h = " + height + " bitrate = " + bitRate + " fps = " + frameRate + " profile = " + profile);
    // Aligning a second time changes nothing, because an aligned value is already a multiple of
    // 16.
    MediaFormat mediaFormat = createAvcFormat(alignTo16(width), alignTo16(height), bitRate, colorFormat);
    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
    // The level must cover the size and rate (H.264 table A-1): 3.1 up to 1280x720 at 30 fps, 4.1
    // up to 1920x1088 at 30 fps, 5.1 above.
    int blocks = alignTo16(width) / 16 * (alignTo16(height) / 16);
    mediaFormat.setInteger(MediaFormat.KEY_LEVEL, blocks <= 3600 && blocks * frameRate <= 108000
        ? MediaCodecInfo.CodecProfileLevel.AVCLevel31 : blocks <= 8192 && blocks * frameRate <= 245760
        ? MediaCodecInfo.CodecProfileLevel.AVCLevel41 : MediaCodecInfo.CodecProfileLevel.AVCLevel51);
    mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
    return mediaFormat;
  }

  public static MediaFormat createAacFormat(int sampleRate,
                                                   int channelMask,
                                                   int channelCount,
                                                   int bitRate) {
    MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
    mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
    mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    // Sets the largest input buffer the encoder should expect to 262,144 bytes.
    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024);
    return mediaFormat;
  }

  /**
   * An index is -1 when that kind of track is absent. The private constructor means only
   * findTracks creates instances.
   */
  public static class TrackInfo {
    public int videoTrackIndex;
    public String videoMime;
    public MediaFormat videoFormat;

    public int audioTrackIndex;
    public String audioMime;
    public MediaFormat audioFormat;

    private TrackInfo() {
    }
  }

  /**
   * Takes the first track whose MIME type starts with "video/" and the first that starts with
   * "audio/", and stops scanning once both are found. Returns null when neither kind exists.
   */
  public static TrackInfo findTracks(MediaExtractor extractor) {
    TrackInfo info = new TrackInfo();
    info.videoTrackIndex = -1;
    info.audioTrackIndex = -1;

    int trackCount = extractor.getTrackCount();
    for (int i = 0; i < trackCount; ++i) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      // Because of the else-if, a second video track falls through to the audio test and fails it,
      // so it is ignored.
      if (info.videoTrackIndex < 0 && mime.startsWith("video/")) {
        info.videoTrackIndex = i;
        info.videoMime = mime;
        info.videoFormat = format;
      } else if (info.audioTrackIndex < 0 && mime.startsWith("audio/")) {
        info.audioTrackIndex = i;
        info.audioMime = mime;
        info.audioFormat = format;
      }
      if (info.videoTrackIndex >= 0 && info.audioTrackIndex >= 0) break;
    }
    if (info.videoTrackIndex < 0 && info.audioTrackIndex < 0) {
      ULog.e("MediaUtil", "Not found video/audio track.");
      return null;
    }

    return info;
  }

  /**
   * 获取媒体信息：
   * --rotation:video 角度，0，90，180、270
   * --bitrate:media 总码率
   * --duration:media 时长
   * --tracks:media 音视频track个数
   * --mimeType:mime
   */
  public static Metadata probeMetadata(String path) {
    // A failed extractor setDataSource is only printed. Any RuntimeException while reading is
    // printed too, and then a Metadata with default fields is returned.
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(path);
    } catch (IOException e) {
      e.printStackTrace();
    }
    TrackInfo trackInfo = findTracks(extractor);
    try {
      retriever.setDataSource(path);
      String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
      String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      String tracks = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
      Metadata metadata = new Metadata();
      metadata.duration = ParseUtils.parseLong(duration);
      metadata.width = ParseUtils.parseInt(width);
      metadata.height = ParseUtils.parseInt(height);
      metadata.bitrate = ParseUtils.parseIntOrDefault(bitrate, 1);
      metadata.rotation = ParseUtils.parseInt(rotation);
      metadata.tracks = ParseUtils.parseInt(tracks);
      metadata.mimeType = mimeType;
      metadata.hasVideo = trackInfo.videoFormat != null;
      metadata.hasAudio = trackInfo.audioFormat != null;
      // The sample rate and channel count stay 0 when the audio format lacks those keys.
      if (metadata.hasAudio) {
        if (trackInfo.audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
          metadata.sampleRate = trackInfo.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (trackInfo.audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
          metadata.channelCount = trackInfo.audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
      }

      return metadata;
    } catch (RuntimeException ex) {
      ex.printStackTrace();
    } finally {
      // Runs on every path, so both native objects are released whether reading succeeded or
      // failed.
      extractor.release();
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return new Metadata();
  }

  /**
   * Decodes count frames evenly spaced between begin and end (in milliseconds) on a TaskScheduler
   * task, and passes each bitmap with its time to cb on that task.
   */
  public static void getVideoThumbs(final Uri uri,
                                    final int count,
                                    final long begin,
                                    final long end,
                                    final int width,
                                    final int height,
                                    final boolean checkKeyframe,
                                    final SingleCallback cb) {
    ULog.d("MediaUtil", "getVideoThumb: count = " + count
        + ", begin = " + begin + ", end = " + end + ", width = " + width
        + ", height = " + height + ", key frame = " + checkKeyframe);
    // Used only to log the total time taken.
    final long start = System.currentTimeMillis();
    TaskScheduler.execute(new BackgroundTask("", 0L, "") {
      @Override
      public void doWork() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
          retriever.setDataSource(ContextHolder.getContext(), uri);
          long step = 0L;
          // Example: begin 0, end 9000 and count 4 give a step of 3000, so frames are taken at 0,
          // 3000, 6000 and 9000. Integer division truncates, so end 1000 with count 4 gives a step
          // of 333 and a last frame at 999. Equal bounds or a count of 1 leave the step at 0, so
          // every frame is taken at begin.
          if (begin != end && count != 1) {
            step = (end - begin) / (count - 1);
          }
          for (int i = 0; i < count; i++) {
            long millis = begin + step * i;
            // getFrameAtTime takes microseconds. CLOSEST_SYNC returns the nearest key frame, while
            // CLOSEST returns the frame nearest the exact time.
            Bitmap bitmap = retriever.getFrameAtTime(millis * 1000,
                checkKeyframe ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC : MediaMetadataRetriever.OPTION_CLOSEST);
            // A null frame is skipped, so cb can be called fewer than count times.
            if (bitmap == null) {
              ULog.e("MediaUtil", "getVideoThumb: bitmap is null!");
              continue;
            }
            // Scales only when both sizes are positive. If scaling fails, the unscaled bitmap is
            // delivered.
            if (width > 0 && height > 0) {
              try {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
              } catch (Throwable throwable) {
                ULog.e(Log.getStackTraceString(throwable));
              }
            }
            ULog.d("MediaUtil", "getVideoThumb: i = " + i + ", pts = " + millis + ", bitmap = " + bitmap.toString());
            cb.onSingleCallback(bitmap, millis);
          }
          ULog.d("MediaUtil", "getVideoThumb complete, cost time = " + (System.currentTimeMillis() - start));
        } catch (Throwable ex) {
          // Errors go to the default uncaught-exception handler, not to cb.
          Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
          handler.uncaughtException(Thread.currentThread(), ex);
        } finally {
          try {
            retriever.release();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  /**
   * Returns -1 for an empty path or a missing input file; otherwise the result of
   * AudioConverter.fastStart.
   */
  public static int makeFastStart(final String inFile, final String outFile) {
    if (TextUtils.isEmpty(inFile) || TextUtils.isEmpty(outFile)) {
      ULog.e("MediaUtil", "fastStartMp4: inFile or outFile can not be null");
      return -1;
    }
    if (!FileUtils.exists(inFile)) {
      ULog.e("MediaUtil", "fastStartMp4: error, inFile is not exist");
      return -1;
    }
    int ret = AudioConverter.fastStart(inFile, outFile);
    ULog.i("fastStartMp4: ret = " + ret);
    return ret;
  }
}
