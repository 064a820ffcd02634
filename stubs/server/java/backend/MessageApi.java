// Stand-in for the app's backend server: messages and their components.
// TTS audio is spoken by FreeTTS (its US English voice kevin16), in place of the real server's speech engine.
package backend;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.speech.freetts.audio.NullAudioPlayer;

import okhttp3.mockwebserver.MockResponse;

import static backend.BackendServer.json;
import static backend.BackendServer.list;
import static backend.BackendServer.text;

class MessageApi {

    /** Link descriptions that the app's ScenarioDetailsFragment reads, per component. */
    static final String[][] LINKS = {
            {"tts", "Edit TTS Component"}, {"wav", "Edit WAV-to-VOX Component"}, {"email", "Edit Email Component"},
            {"tdd", "Edit TDD Component"}, {"sms", "Edit SMS Component"}, {"mobile", "Edit Mobile Component"},
            {"twitter", "Edit Twitter Component"}, {"facebook", "Edit Facebook Component"}};

    static Voice voice;

    static MockResponse handle(BackendServer b, BackendServer.Req r) {
        Store st = b.store;
        if (r.is("GET", "api", "message")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Store.Message m : st.messages.values()) out.add(brief(m));
            return list(out);
        }
        if (r.is("POST", "api", "message")) {
            String name = r.form.get("Name");
            if (name == null || name.trim().isEmpty()) return text(400, "Name is required.");
            Store.Message m = new Store.Message();
            m.id = st.nextId++;
            m.name = name;
            st.messages.put(m.id, m);
            return json(201, brief(m));
        }
        Store.Message m = r.l.length > 2 ? st.messages.get(r.id(2)) : null;
        if (m == null) return text(404, "Message not found.");
        if (r.is("GET", "api", "message", "*")) {
            List<Map<String, Object>> links = new ArrayList<>();
            for (String[] l : LINKS) {
                if (l[0].equals("wav") ? m.ulaw == null : !m.parts.containsKey(l[0])) continue;
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("href", "/api/message/" + m.id + "/" + l[0]);
                link.put("rel", l[0]);
                link.put("description", l[1]);
                link.put("type", "PUT");
                links.add(link);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Name", m.name);
            out.put("Links", links);
            return json(200, out);
        }
        if (r.l.length != 4) return text(404, "Not found.");
        String part = r.l[3];
        if (part.equals("wav")) return wav(m, r);
        if (r.method.equals("GET")) {
            Map<String, String> p = m.parts.get(part);
            return p == null ? text(404, "Component not found.") : json(200, p);
        }
        if (r.method.equals("POST") || r.method.equals("PUT")) {
            Map<String, String> p = fields(part, r.form);
            if (p == null) return text(400, "The component data is missing or invalid.");
            m.parts.put(part, p);
            if (part.equals("tts")) {
                // A message has one voice part: a text to speech replaces the recording.
                m.spoken = speak(p.get("PrimaryMessageText"));
                m.ulaw = null;
            }
            return text(201, "");
        }
        if (r.method.equals("DELETE")) {
            if (m.parts.remove(part) == null) return text(404, "Component not found.");
            if (part.equals("tts")) m.spoken = null;
            return text(200, "");
        }
        return text(404, "Not found.");
    }

    static Map<String, Object> brief(Store.Message m) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("MessageID", m.id);
        o.put("Name", m.name);
        return o;
    }

    /** The stored JSON fields of a component from its form fields (mind tddtext and text); null when invalid. */
    static Map<String, String> fields(String part, Map<String, String> f) {
        Map<String, String> p = new LinkedHashMap<>();
        String main;
        switch (part) {
            case "sms":
            case "email":
                p.put("Sender", nz(f.get("Sender")));
                p.put("Subject", nz(f.get("Subject")));
                p.put("Body", main = f.get("Body"));
                break;
            case "tts":
                p.put("PrimaryMessageText", main = f.get("PrimaryMessageText"));
                p.put("Language", nz(f.get("Language")));
                p.put("Voice", nz(f.get("Voice")));
                break;
            case "tdd":
                p.put("TDDText", main = f.get("tddtext"));
                break;
            case "twitter":
            case "facebook":
                p.put("Text", main = f.get("text"));
                break;
            case "mobile":
                p.put("Body", main = f.get("Body"));
                try {
                    p.put("ExpiresMinutes", String.valueOf(Integer.parseInt(f.get("ExpiresMinutes"))));
                } catch (NumberFormatException e) {
                    return null;
                }
                break;
            default:
                return null;
        }
        return main == null || main.trim().isEmpty() ? null : p;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The voice part's audio: the recording when there is one, else the spoken TTS text, else null. */
    static byte[] audio(Store.Message m) {
        return m.ulaw != null ? m.ulaw : m.spoken;
    }

    /** GET answers Base64 of the message's mu-law audio; POST/PUT take the multipart "audio" WAV; DELETE drops it. */
    static MockResponse wav(Store.Message m, BackendServer.Req r) {
        if (r.method.equals("GET")) {
            if (audio(m) == null) return text(404, "Component not found.");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Name", m.name);
            out.put("WavData", Base64.getEncoder().encodeToString(audio(m)));
            return json(200, out);
        }
        if (r.method.equals("DELETE")) {
            if (m.ulaw == null) return text(404, "Component not found.");
            m.ulaw = null;
            return text(200, "");
        }
        if (!r.method.equals("POST") && !r.method.equals("PUT")) return text(404, "Not found.");
        byte[] ulaw = toUlaw(BackendServer.multipart(r, "audio"));
        if (ulaw == null) return text(400, "The audio must be a PCM WAV file, 8000 Hz, 16-bit, mono.");
        m.ulaw = ulaw;
        // A recording replaces the text to speech.
        m.parts.remove("tts");
        m.spoken = null;
        return text(201, "");
    }

    /** 16-bit mono 8 kHz PCM WAV to headerless G.711 mu-law; null for anything else. */
    static byte[] toUlaw(byte[] wav) {
        if (wav == null || wav.length < 12 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE"))
            return null;
        int pos = 12, dataStart = -1, dataLen = 0;
        boolean format = false;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4);
            int size = le(wav, pos + 4, 4);
            if (id.equals("fmt ") && pos + 24 <= wav.length)
                format = le(wav, pos + 8, 2) == 1 && le(wav, pos + 10, 2) == 1
                        && le(wav, pos + 12, 4) == 8000 && le(wav, pos + 22, 2) == 16;
            if (id.equals("data")) {
                dataStart = pos + 8;
                // A header written before the samples may carry a wrong size: take what is there.
                dataLen = size <= 0 || size > wav.length - dataStart ? wav.length - dataStart : size;
                break;
            }
            pos += 8 + size + (size & 1);
        }
        if (!format || dataStart < 0) return null;
        byte[] out = new byte[dataLen / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = ulaw((short) ((wav[dataStart + 2 * i] & 0xFF) | (wav[dataStart + 2 * i + 1] << 8)));
        return out;
    }

    /** The text as kevin16 speaks it (16 kHz 16-bit big-endian PCM), averaged down to 8 kHz, in mu-law. */
    static synchronized byte[] speak(String text) {
        if (voice == null) {
            System.setProperty("freetts.voices", "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory");
            voice = VoiceManager.getInstance().getVoice("kevin16");
            voice.allocate();
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        voice.setAudioPlayer(new NullAudioPlayer() {
            @Override
            public boolean write(byte[] audio, int offset, int size) {
                pcm.write(audio, offset, size);
                return true;
            }
        });
        voice.speak(text);
        byte[] b = pcm.toByteArray();
        byte[] out = new byte[b.length / 4];
        for (int i = 0; i < out.length; i++)
            out[i] = ulaw(((short) (b[4 * i] << 8 | b[4 * i + 1] & 0xFF) + (short) (b[4 * i + 2] << 8 | b[4 * i + 3] & 0xFF)) / 2);
        return out;
    }

    static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** G.711 mu-law encoding of one 16-bit sample. */
    static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        if (pcm < 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        pcm += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
