package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.caveman.GameMIDlet;

/**
 * One request to the online service, run on a thread of its own. It posts the kind byte and the
 * output, and the answer's first byte becomes the code (-1 when no answer came), the rest the
 * input. Kinds: 0 ranking, 2 activation, 3 registration. The class also keeps the play
 * statistics that a ranking request sends.
 */
public final class RecordStore implements Runnable {
	/**
	 * Stays -1, with empty input, when the request throws or the answer is empty.
	 */
	public int                   code = -1;
	public ByteArrayInputStream  input = new ByteArrayInputStream(new byte[0]);
	public ByteArrayOutputStream output;
	public HttpConnection        connection;

	private final int            kind;

	private static long          playTime;
	private static int           bestStage, games, extra;

	public RecordStore(int kind, ByteArrayOutputStream output) {
		this.kind = kind;
		this.output = output;
	}

	public void run() {
		try {
			connection = (HttpConnection) Connector.open(GameMIDlet.getUrl(0));
			connection.setRequestMethod(HttpConnection.POST);
			OutputStream out = connection.openOutputStream();
			out.write(kind);
			out.write(output.toByteArray());
			out.close();
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				answer.write(b);
			}
			in.close();
			byte[] data = answer.toByteArray();
			if (data.length > 0) {
				// The first byte is the code and is signed: an answer byte of 200 gives -56.
				input = new ByteArrayInputStream(data, 1, data.length - 1);
				code = data[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a finished stretch of play to the saved statistics: its play time, the stage reached
	 * (the best one is kept), games ended and a fourth count.
	 */
	public static void record(long time, int stage, int gamesEnded, int count) {
		// Reloads the saved values first, so this stretch adds to what is stored, not to what is
		// in memory.
		reset();
		playTime += time;
		if (stage > bestStage) {
			bestStage = stage;
		}
		games += gamesEnded;
		extra += count;
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			writeInfo(new DataOutputStream(data));
			// Written as long, int, int, int; reset reads the record back in the same order.
			GameMIDlet.saveRecord("st", data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the statistics back to what the record store holds, zero when nothing is saved.
	 */
	public static void reset() {
		playTime = 0;
		bestStage = games = extra = 0;
		DataInputStream in = GameMIDlet.openRecord("st");
		if (in == null) {
			return;
		}
		// A short record leaves the fields read so far and zero for the rest.
		try {
			playTime = in.readLong();
			bestStage = in.readInt();
			games = in.readInt();
			extra = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeInfo(DataOutputStream out) throws IOException {
		out.writeLong(playTime);
		out.writeInt(bestStage);
		out.writeInt(games);
		out.writeInt(extra);
	}
}
