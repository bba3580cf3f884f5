/*
 * STAND-IN for the machine's controller, a device that the app reaches over wifi at a fixed address.
 * It is not the device: it does the controller's side of the app's update protocol, for real, on
 * 127.0.0.1, so that the app's code runs through whole in tests and tries here. Point the app at it
 * with the system property machineUrl=http://127.0.0.1:<port>.
 *
 *   java stubs/MachineStandIn.java <port> <folder> [updateTag]
 *
 * POST /swUpdateCmd  "uCap:null", "uTag:<tag>", "mode:updateCpu" or "mode:updateWifi"
 * POST /cpuBootloadCmd  bootloader frames (guard, length, command, payload; little-endian):
 *      unlock, data blocks, verify by inverted CRC32, reset (writes <folder>/cpu.bin)
 * POST /spiffs, /firmware  an image, written to <folder>/spiffs.bin or <folder>/firmware.bin
 * POST /restart
 * It prints one line for each request it answers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

public class MachineStandIn {

    private static final int BOOT_GUARD = 0x5048434D;

    private final HttpServer server;
    private final File folder;
    private final String updateTag;
    /** The flash image that unlock makes room for and the data frames fill. */
    private byte[] image;
    private int startAddr;

    /** Starts answering on 127.0.0.1:port (0 picks a free port); updateTag may be null. */
    public MachineStandIn(int port, File folder, String updateTag) throws IOException {
        this.folder = folder;
        this.updateTag = updateTag;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String answer;
        switch (path) {
            case "/swUpdateCmd":
                answer = command(new String(body, StandardCharsets.UTF_8));
                break;
            case "/cpuBootloadCmd":
                answer = bootloader(body);
                break;
            case "/spiffs":
            case "/firmware":
                answer = image(path.substring(1) + ".bin", body);
                break;
            case "/restart":
                answer = "ok";
                break;
            default:
                answer = null;
        }
        System.out.println("machine: " + path + " (" + body.length + " bytes) -> " + answer);
        byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String command(String text) {
        int colon = text.indexOf(':');
        String key = colon < 0 ? text : text.substring(0, colon);
        String value = colon < 0 ? "" : text.substring(colon + 1);
        switch (key) {
            case "uCap":
                return updateTag != null ? "uCapTrue" : "uCapFalse";
            case "uTag":
                return value.equals(updateTag) ? "uTagOk" : "uTagBad";
            case "mode":
                return value.equals("updateCpu") || value.equals("updateWifi") ? "runModeOk" : "runModeBad";
            default:
                return "unknownCmd";
        }
    }

    /** Answers "50" ok, "51" error, "52" invalid frame, "53" CRC ok, "54" CRC fail. */
    private String bootloader(byte[] frame) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        if (frame.length < 9 || buf.getInt(0) != BOOT_GUARD || buf.getInt(4) != frame.length - 9) {
            return "52";
        }
        switch (frame[8] & 0xff) {
            case 0xa0: // unlock: start address, total length
                if (frame.length != 17) return "52";
                startAddr = buf.getInt(9);
                image = new byte[buf.getInt(13)];
                return "50";
            case 0xa1: // data: address, block
                if (image == null || frame.length < 13) return "51";
                int offset = buf.getInt(9) - startAddr;
                int length = frame.length - 13;
                if (offset < 0 || offset + length > image.length) return "51";
                System.arraycopy(frame, 13, image, offset, length);
                return "50";
            case 0xa2: // verify: the CRC32 of the image with its bits flipped
                if (image == null || frame.length != 13) return "51";
                CRC32 crc = new CRC32();
                crc.update(image);
                return buf.getInt(9) == ~(int) crc.getValue() ? "53" : "54";
            case 0xa3: // reset: the stored image becomes the machine's program
                if (image == null) return "51";
                Files.write(new File(folder, "cpu.bin").toPath(), image);
                return "50";
            default:
                return "52";
        }
    }

    private String image(String fileName, byte[] body) throws IOException {
        if (body.length == 0) return "{\"success\":false,\"message\":\"empty image\"}";
        Files.write(new File(folder, fileName).toPath(), body);
        return "{\"success\":true}";
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        MachineStandIn machine = new MachineStandIn(Integer.parseInt(args[0]), folder, args.length > 2 ? args[2] : null);
        System.out.println("machine stand-in on http://127.0.0.1:" + machine.port());
    }
}
