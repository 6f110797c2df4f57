/*
 * Extracts the frames and audio track of a ghostover container into separate files in the media
 * directory, and returns the clip description read from its header. parse reads the file in
 * 2048-byte chunks and runs a byte-by-byte state machine kept in fields. It collects the header up
 * to ';'. Then, for each part, it matches the frame or audio boundary string, reads the decimal
 * body length up to ';', and copies that many bytes to an output stream that the write helpers
 * open lazily and saveFrame or saveAudio close. Frames are expected while currentFrameIndex is
 * below the header's frame count, and the audio boundary after that.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import android.content.Context;
import android.graphics.Rect;
import android.util.Base64;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverCallToAction;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverClipData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaGhostOverParser
{
	private static final String LOG_TAG = "ArenaGOParser";

	private Context context;
	private String baseOutputFilename;
	private String ghostoverFile;

	private int currentFrameIndex = 0;
	private String frameBoundary = null;
	private String audioBoundary = null;
	/**
	 * headerFound becomes true at the first ';'. boundaryFound is true from a matched boundary
	 * until its body has been copied.
	 */
	private boolean headerFound = false;
	private boolean boundaryFound = false;
	/**
	 * Length of the part being copied, parsed from the digits before its ';'.
	 */
	private int currentBodyBytesCount;
	/**
	 * Bytes of the current part written so far; the part ends when this reaches
	 * currentBodyBytesCount.
	 */
	private int currentBodyBytesSaved;
	private boolean currentBodyBytesCountFound = false;

	private BufferedOutputStream outputStream;
	private BDArenaGhostOverClipData clipData;

	public BDArenaGhostOverParser(Context aContext, String aGhostoverFile, String aBaseOutputFilename)
	{
		this.context = aContext;
		this.ghostoverFile = aGhostoverFile;
		this.baseOutputFilename = aBaseOutputFilename;
	}

	private boolean fileForAudioExists() throws IOException
	{
		String fileName = BDArenaGhostOver.getMediaDirectoryPath(context) + "/" + baseOutputFilename+"_audio.mp3";
		File theFile = new File(fileName);
		if (theFile.exists()) {
			// Refreshing the modification time keeps purgeMediaDirectory, which deletes by age,
			// from removing extracted files that are still in use.
			theFile.setLastModified(System.currentTimeMillis());
			return true;
		}

		return false;
	}

	private boolean fileForFrameExists(int aIndex) throws IOException
	{
		// Same path that openOutputStreamForFrame writes. For example, base "abc" and index 3 give
		// "abc_frame_3.png".
		String fileName = BDArenaGhostOver.getMediaDirectoryPath(context) + "/" + baseOutputFilename+"_frame_"+aIndex+".png";
		File theFile = new File(fileName);
		if (theFile.exists()) {
			theFile.setLastModified(System.currentTimeMillis());
			return true;
		}

		return false;
	}

	private void openOutputStreamForAudio() throws IOException
	{
		String audioFilePath = BDArenaGhostOver.getMediaDirectoryPath(context) + "/" + baseOutputFilename+"_audio.mp3";
		// FileOutputStream without append truncates any existing file, so a re-extraction
		// overwrites earlier output.
		outputStream = new BufferedOutputStream (new FileOutputStream(audioFilePath));
	}

	private void openOutputStreamForFrame() throws IOException
	{
		String frameFilePath = BDArenaGhostOver.getMediaDirectoryPath(context) + "/" + baseOutputFilename+"_frame_"+currentFrameIndex+".png";
		outputStream = new BufferedOutputStream(new FileOutputStream(frameFilePath));
	}

	private void parseHeader(String header) throws JSONException
	{
		// new String uses the platform default charset. Any required key missing from the decoded
		// JSON throws JSONException, which parse turns into null.
		String decodedHeader = new String(Base64.decode(header, Base64.DEFAULT));
		JSONObject headerJSON = new JSONObject(decodedHeader);

		frameBoundary = headerJSON.getString("boundary_frame");
		audioBoundary = headerJSON.getString("boundary_audio");

		clipData = new BDArenaGhostOverClipData();
		clipData.setVersion(headerJSON.getString("version"));
		clipData.setFrameWidth(headerJSON.getInt("frame_width"));
		clipData.setFrameHeight(headerJSON.getInt("frame_height"));
		clipData.setNumberOfFrames(headerJSON.getInt("number_of_frames"));
		clipData.setFps(headerJSON.getInt("fps"));
		clipData.setOrientation(headerJSON.getString("orientation"));
		clipData.setDuration((float) headerJSON.getDouble("duration"));
		clipData.setHasAudio(headerJSON.getBoolean("has_audio"));
		clipData.setMediaFileName(baseOutputFilename);

		// Call-to-action entries are optional. Each entry present must have action_id, start_time,
		// end_time, x, y, width and height; type defaults to 0.
		JSONArray actions = headerJSON.optJSONArray("call_to_action");
		if (actions == null)
			return;

		for (int i=0; i<actions.length(); i++)
		{
			JSONObject theAction = actions.getJSONObject(i);
			BDArenaGhostOverCallToAction gOverCta = new BDArenaGhostOverCallToAction();
			gOverCta.setActionId(theAction.getString("action_id"));
			gOverCta.setStartTime(theAction.getDouble("start_time"));
			gOverCta.setEndTime(theAction.getDouble("end_time"));

			int x = theAction.getInt("x");
			int y = theAction.getInt("y");
			int width = theAction.getInt("width");
			int height = theAction.getInt("height");
			// Rect takes left, top, right and bottom, so width and height become edges. For
			// example, x 10, y 20, width 100 and height 50 give Rect(10, 20, 110, 70).
			Rect frameTmp = new Rect(x, y, x+width, y+height);
			gOverCta.setPosition(frameTmp);
			gOverCta.setType(theAction.optInt("type", 0));

			clipData.addCallToAction(gOverCta);
		}
	}

	private void saveAudio() throws IOException
	{
		outputStream.flush();
		outputStream.close();
		// Nulling the stream makes the next write helper open a new file.
		outputStream = null;
		BDArenaGhostOver.log(LOG_TAG, "Audio saved");
	}

	private void saveFrame() throws IOException
	{
		outputStream.flush();
		outputStream.close();
		outputStream = null;
		BDArenaGhostOver.log(LOG_TAG, "Frame saved: "+currentFrameIndex);
		// Advancing the index moves writes to the next frame name. After the last frame, parse
		// starts looking for the audio boundary instead.
		currentFrameIndex++;
	}

	private void writeDataFroAudio(byte[] aBuffer, int index, int aLength) throws IOException
	{
		// Opened on the first body byte, so a zero-length part creates no file.
		if (outputStream == null)
			openOutputStreamForAudio();

		outputStream.write(aBuffer, index, aLength);
	}

	private void writeDataFroFrame(byte[] aBuffer, int index, int aLength) throws IOException
	{
		if (outputStream == null)
			openOutputStreamForFrame();

		outputStream.write(aBuffer, index, aLength);
	}

	// File layout: base64 JSON header terminated by ';', then for each frame and the audio
	// track a boundary string, the body length terminated by ';' and the body bytes.
	public BDArenaGhostOverClipData parse()
	{
		int bytesRead = 0;
		byte buffer[];

		buffer = new byte[2048];

		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(ghostoverFile))) {
			// Kept outside the read loop, so header, boundary and length text can span two chunks.
			StringBuilder utilityBuilder = null;

			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0)
			{
				int index = 0;
				// index counts bytes consumed by the header scan, including the ';', so the part
				// scan below starts right after it. With no ';' in this chunk, index equals
				// bytesRead and the part scan is skipped.
				if (!headerFound)
				{
					for (int i=0; i<bytesRead; i++)
					{
						index++;

						// Each byte becomes a one-character string, which matches ';' and ASCII
						// boundary text byte for byte.
						String tmp = new String(buffer, i, 1);
						if (tmp.equalsIgnoreCase(";"))
						{
							headerFound = true;
							if (utilityBuilder != null)
								parseHeader(utilityBuilder.toString());

							// Skip extraction when all frames and the audio (if any) were already written
							boolean allFrameExist = true;
							for (int k=0; k<clipData.getNumberOfFrames(); k++)
								if (!fileForFrameExists(k)) {
									allFrameExist = false;
									break;
								}

							if (allFrameExist && (!clipData.hasAudio() || fileForAudioExists())) {
								BDArenaGhostOver.log(LOG_TAG, "Parsing already OK");
								return clipData;
							}

							utilityBuilder = null;
							break;
						}

						if (utilityBuilder == null)
							utilityBuilder = new StringBuilder();

						utilityBuilder.append(tmp);
					}
				}

				if (index < bytesRead)
				{
					for (int i = index; i < bytesRead; i++)
					{
						if (!boundaryFound)
						{
							if (utilityBuilder == null)
								utilityBuilder = new StringBuilder();

							// The accumulated text is compared whole against the boundary, so a
							// part must begin immediately with its boundary string.
							utilityBuilder.append(new String(buffer, i, 1));

							// Which boundary is expected depends only on how many frames have been
							// saved so far.
							if (currentFrameIndex < clipData.getNumberOfFrames())
							{
								if (utilityBuilder.toString().equalsIgnoreCase(frameBoundary)) {
									boundaryFound = true;
									currentBodyBytesCountFound = false;
									utilityBuilder = null;
								}
							}
							else
							{
								if (utilityBuilder.toString().equalsIgnoreCase(audioBoundary)) {
									boundaryFound = true;
									currentBodyBytesCountFound = false;
									utilityBuilder = null;
								}
							}
						}
						else
						{
							if (!currentBodyBytesCountFound)
							{
								String tmp = new String(buffer, i, 1);
								if (tmp.equalsIgnoreCase(";"))
								{
									currentBodyBytesCountFound = true;

									if (utilityBuilder != null) {
										// For example, "1534;" sets the body length to 1534. Text
										// that is not a number throws NumberFormatException, which
										// is caught below.
										currentBodyBytesCount = Integer.parseInt(utilityBuilder.toString());
										currentBodyBytesSaved = 0;
										utilityBuilder = null;

										// A zero length ends the part without opening a file or
										// advancing currentFrameIndex, so the same kind of
										// boundary is expected next.
										if (currentBodyBytesCount == 0) {
											boundaryFound = false;
											currentBodyBytesCountFound = false;
										}
									}
								} else {
									if (utilityBuilder == null)
										utilityBuilder = new StringBuilder();

									utilityBuilder.append(tmp);
								}
							}
							else
							{
								if (currentFrameIndex < clipData.getNumberOfFrames())
								{
									// Bytes are written one at a time; the buffered stream batches
									// them into larger file writes.
									writeDataFroFrame(buffer, i, 1);
									currentBodyBytesSaved++;

									// Once the declared length has been copied, the file is closed
									// and the scan returns to boundary matching.
									if (currentBodyBytesSaved >= currentBodyBytesCount) {
										saveFrame();
										boundaryFound = false;
										currentBodyBytesCountFound = false;
									}
								}
								else
								{
									writeDataFroAudio(buffer, i, 1);
									currentBodyBytesSaved++;

									if (currentBodyBytesSaved >= currentBodyBytesCount) {
										saveAudio();
										boundaryFound = false;
										currentBodyBytesCountFound = false;
									}
								}
							}
						}
					}
				}
			}

			// Reached at end of input, returning the header's clip data regardless of how many
			// parts were extracted.
			BDArenaGhostOver.log(LOG_TAG, "Parse OK");
			return clipData;
		} catch (IOException | JSONException | NumberFormatException e) {
			// A read error, a malformed header or a malformed body length yields null instead of clip data.
			return null;
		}
	}
}
