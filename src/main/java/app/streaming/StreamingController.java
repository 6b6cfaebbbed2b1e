/*
 * Publishes stream lifecycle messages through the LiveStreamManager. Each step sends a plain
 * string on CONTROL and a ControlChannelDto on CONTROL_V2. scheduleStreamPreparation repeats the
 * preparing status every 5 seconds through the inherited RepeatingTask handler. beginStreaming
 * sends the begin messages and switches that repeat to the streaming status. finishStreaming and
 * endSession stop the repeat and send closing messages. artistId and streamId are shared by every
 * message builder. handler2 holds only the delayed streamingTask, and every send removes that
 * pending task.
 */
package app.streaming;

import android.os.Handler;

import app.livestream2.LiveStreamManager;

import logging.AppLogger;

import uk.co.valroro.disciple.core.service.messaging.dto.ChannelDto;
import uk.co.valroro.disciple.core.service.messaging.dto.ControlChannelDto;

public class StreamingController extends RepeatingTask {

  public final LiveStreamManager publisher;
  /**
   * Separate from the inherited handler, so stop() never removes streamingTask from it.
   */
  public final Handler handler2 = new Handler();

  public StreamingController(LiveStreamManager publisher) {
    this.publisher = publisher;
  }

  /**
   * Set only by scheduleStreamPreparation and read by every message, so it is null before that
   * call.
   */
  public String streamId;
  /**
   * Set by scheduleStreamPreparation and by beginStreaming.
   */
  public String artistId;

  private void sendPreparingStatus(String artistId, String streamId) {
    sendControlStatus("PreparingStream");
    sendControlChannel(ControlChannelDto.Companion.preparingStream(artistId, streamId));
  }

  public final void scheduleStreamingUpdate() {
    // start cancels the current repeat, posts sendStreamingStatus at once, then repeats it every
    // 5000 ms.
    start(this::sendStreamingStatus);
  }

  /*
   * Sends the streaming status with the artist id on both control channels.
   */
  private void sendStreamingStatus() {
    // For artistId "a1" the plain status sent is "Streaming|a1".
    sendControlStatus("Streaming|" + artistId);
    sendControlChannel(ControlChannelDto.Companion.streamingStream(streamId, artistId));
  }

  @Override
  public void finishStreaming() {
    // The repeat is stopped before the final messages, so it cannot send anything after them.
    stop();
    handler2.removeCallbacks(streamingTask);
    sendControlChannel(ControlChannelDto.Companion.finishedStream(streamId, artistId));
    sendControlStatus("FinishedStreaming");
  }

  @Override
  public void scheduleStreamPreparation(String artistId, String streamId) {
    this.artistId = artistId;
    this.streamId = streamId;
    // The lambda captures the parameters, so later changes to the fields do not alter the
    // preparing messages.
    start(() -> sendPreparingStatus(artistId, streamId));
  }

  @Override
  public void beginStreaming(String artistId) {
    // Only artistId is replaced; streamId keeps the value from the last scheduleStreamPreparation.
    this.artistId = artistId;
    AppLogger.INSTANCE.log("PubnubArtistStreamM", "BeginStreaming");
    handler2.removeCallbacks(streamingTask);
    stop();
    // Runs synchronously: sends the begin messages, then replaces the preparing repeat with the
    // streaming one.
    streamingTask.run();

    // Queued on handler2, where only removeCallbacks on handler2 cancels it, and each send does
    // that.
    handler2.postDelayed(streamingTask, 10 * 1000);
  }

  // Announces the start of the stream, then switches to periodic streaming updates.
  public final Runnable streamingTask = new Runnable() {
    @Override
    public void run() {
      sendControlStatus("BeginStreaming");
      sendControlChannel(ControlChannelDto.Companion.beginStream(streamId, artistId));
      scheduleStreamingUpdate();
    }
  };

  @Override
  public void endSession() {
    stop();
    sendControlStatus("EndStream");
    // Unlike finishStreaming, this sends the plain status before the V2 message and leaves
    // handler2 to the sends.
    sendControlChannel(ControlChannelDto.Companion.endStream(streamId, artistId));
  }

  public final void sendControlStatus(String status) {
    // Every send cancels a pending streamingTask, so any message drops a queued begin
    // announcement.
    handler2.removeCallbacks(streamingTask);
    publisher.publishMessage(ChannelDto.CONTROL, status);
  }

  public final void sendControlChannel(ControlChannelDto message) {
    handler2.removeCallbacks(streamingTask);
    publisher.publishMessage(ChannelDto.CONTROL_V2, message);
  }
}
