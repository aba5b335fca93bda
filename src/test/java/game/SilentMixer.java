package game;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for a sound card, for the tests: an audio output that takes the sound and drops it.
 * This machine has none, and the phone's MIDI player, which plays the game's music, needs one to
 * start. Java finds it through META-INF/services.
 */
public class SilentMixer extends MixerProvider implements InvocationHandler {
	private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
	/**
	 * The subclass is anonymous because Mixer.Info's constructor is protected.
	 */
	private static final Mixer.Info  INFO   = new Mixer.Info("Silent", "tests", "drops the sound", "1") {
	};
	private static final Line.Info   LINE   = new DataLine.Info(SourceDataLine.class, FORMAT);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// One handler answers both the mixer's calls and the line's calls.
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class }, this);
	}

	public Object invoke(Object self, Method method, Object[] args) {
		Class<?> type = method.getReturnType();
		switch (method.getName()) {
		case "getMixerInfo":
			return INFO;
		case "isLineSupported":
			return LINE.matches((Line.Info) args[0]);
		case "getMaxLines":
			return AudioSystem.NOT_SPECIFIED;
		case "getLine":
			// The line is a proxy with the same handler, so its methods also land in invoke.
			return Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { SourceDataLine.class }, this);
		case "getLineInfo":
			return LINE;
		case "getFormat":
			return FORMAT;
		case "getBufferSize":
		case "available":
			// 17640 bytes is 0.1 s: 44100 frames per second times 4 bytes for 16-bit stereo is
			// 176400 bytes per second.
			return 17640;
		case "write":
			// write reports its length argument, so every byte counts as taken.
			return args[2];
		case "equals":
			// Identity equality keeps the proxies usable as keys and in lists.
			return self == args[0];
		case "hashCode":
			return System.identityHashCode(self);
		case "toString":
			return INFO.getName();
		}
		if (type.isArray()) {
			// Array returns, such as lists of lines or controls, answer empty rather than null.
			return Array.newInstance(type.getComponentType(), 0);
		}
		// Anything else answers false, zero or nothing.
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
