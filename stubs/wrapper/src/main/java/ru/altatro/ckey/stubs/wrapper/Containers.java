// Stand-in for the CSP key containers of the native library "wrapper": local containers ("\\.\HDIMAGE\<name>") are
// directories under <app dataDir>/cprocsp/keys/<user>/<name>, card containers ("SCARD\rutoken_fkc_<serial hex>\<name>",
// the Rutoken stand-in's card) under <app dataDir>/cprocsp/scard/rutoken_fkc_<serial hex>/<name>.
// Files: name.key (the name), header.key (exportable flag ‖ public key), primary.key (private key sealed by the PIN),
// certificate.cer (after installCertificate).
package ru.altatro.ckey.stubs.wrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

final class Containers {
    static final String LOCAL = "\\\\.\\HDIMAGE\\";
    static final String CARD = "SCARD\\";
    static final int WRONG_PIN = 0x8010006B;
    static final int CORRUPT = 0x8010002C;
    static final int NO_CARD = 0x8010000C;
    static final int NOT_FOUND = 0x80090016;
    static final int EXISTS = 0x8009000F;
    static final int NOT_EXPORTABLE = 241;
    private static final byte[] PRIMARY = {'C', 'K', 'P', '1'};
    private static File fallbackDataDir;

    /** An opened container. */
    static final class Container {
        final File dir;
        final PrivateKey key;
        final PublicKey publicKey;
        final boolean exportable;

        Container(File dir, PrivateKey key, PublicKey publicKey, boolean exportable) {
            this.dir = dir;
            this.key = key;
            this.publicKey = publicKey;
            this.exportable = exportable;
        }

        /** @return the installed certificate (DER), or null. */
        byte[] certificate() {
            File f = new File(dir, "certificate.cer");
            return f.exists() ? read(f) : null;
        }
    }

    /** The application's data dir (Context.getDataDir of the current Application), found the way the CSP finds it. */
    static synchronized File dataDir() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (File) app.getClass().getMethod("getDataDir").invoke(app);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // not on Android: no application
        }
        if (fallbackDataDir == null) {
            try {
                fallbackDataDir = Files.createTempDirectory("ckey-data").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return fallbackDataDir;
    }

    /** CSP start-up: the key store directory of this user. */
    static File keysDir() {
        File dir = new File(dataDir(), "cprocsp/keys/user");
        dir.mkdirs();
        return dir;
    }

    private static File cardsDir() {
        return new File(dataDir(), "cprocsp/scard");
    }

    private static String shortName(String name) {
        String s = name == null || name.isEmpty() ? Long.toHexString(Primitives.RNG.nextLong() & Long.MAX_VALUE) : name;
        return s.substring(s.lastIndexOf('\\') + 1).replace('/', '-');
    }

    /** @return the directory of a container named fully ("\\.\HDIMAGE\x", "SCARD\reader\x") or by its short name. */
    static File dir(String name) {
        if (name.startsWith(CARD)) {
            return new File(cardsDir(), name.substring(CARD.length()).replace('\\', '/'));
        }
        String s = shortName(name);
        File[] users = keysDir().getParentFile().listFiles(File::isDirectory);
        for (File user : users == null ? new File[0] : users) {
            if (new File(user, s).isDirectory()) {
                return new File(user, s);
            }
        }
        return new File(keysDir(), s);
    }

    private static String fullName(File dir) {
        return dir.getParentFile().getParentFile().equals(cardsDir())
                ? CARD + dir.getParentFile().getName() + "\\" + dir.getName() : LOCAL + dir.getName();
    }

    /** The reader of the card: the existing one, or a new card with a fresh serial. */
    private static File card() {
        File[] cards = cardsDir().listFiles(File::isDirectory);
        if (cards != null && cards.length > 0) {
            return cards[0];
        }
        return new File(cardsDir(), String.format("rutoken_fkc_%08x", Primitives.RNG.nextInt() & 0x7fffffff));
    }

    /**
     * Creates a container with a new key pair (or the given one) and, optionally, a certificate.
     *
     * @param mediaFilter null for a local container; else a regular expression the card reader's name must match
     * @param err         out: 0 or the error code
     * @return the full container name
     */
    static String create(String name, boolean exportable, String pin, String mediaFilter, KeyPair key, byte[] certificate, int[] err) {
        File dir;
        if (mediaFilter != null) {
            File card = card();
            if (!Pattern.matches(mediaFilter, card.getName())) {
                err[0] = NO_CARD;
                return null;
            }
            dir = new File(card, shortName(name).replace('_', '-'));
        } else {
            dir = new File(keysDir(), shortName(name));
        }
        if (dir.exists()) {
            err[0] = EXISTS;
            return null;
        }
        KeyPair kp = key != null ? key : Primitives.ecKeyPair();
        dir.mkdirs();
        write(new File(dir, "name.key"), Primitives.utf8(dir.getName()));
        write(new File(dir, "header.key"), Primitives.concat(new byte[]{(byte) (exportable ? 1 : 0)}, kp.getPublic().getEncoded()));
        write(new File(dir, "primary.key"), Primitives.passwordSeal(PRIMARY, Primitives.utf8(pin), new byte[0], kp.getPrivate().getEncoded()));
        if (certificate != null) {
            write(new File(dir, "certificate.cer"), certificate);
        }
        err[0] = 0;
        return fullName(dir);
    }

    /**
     * Opens a container with its PIN.
     *
     * @param err out: 0, {@link #NOT_FOUND}, {@link #CORRUPT} or {@link #WRONG_PIN}
     */
    static Container open(String name, String pin, int[] err) {
        File dir = name == null ? null : dir(name);
        if (dir == null || !new File(dir, "primary.key").exists()) {
            err[0] = NOT_FOUND;
            return null;
        }
        byte[] header = read(new File(dir, "header.key"));
        byte[] primary = read(new File(dir, "primary.key"));
        PublicKey pub = header == null || header.length < 2 ? null : Primitives.decodePublicKey(Arrays.copyOfRange(header, 1, header.length));
        if (pub == null || primary == null || primary.length < 48 || !Arrays.equals(PRIMARY, Arrays.copyOf(primary, 4))) {
            err[0] = CORRUPT;
            return null;
        }
        byte[] pkcs8 = Primitives.passwordOpen(PRIMARY, Primitives.utf8(pin == null ? "" : pin), new byte[0], primary);
        if (pkcs8 == null) {
            err[0] = WRONG_PIN;
            return null;
        }
        try {
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            err[0] = 0;
            return new Container(dir, key, pub, header[0] == 1);
        } catch (Exception e) {
            err[0] = CORRUPT;
            return null;
        }
    }

    static int changePin(String name, String oldPin, String newPin) {
        int[] err = new int[1];
        Container c = open(name, oldPin, err);
        if (c != null) {
            write(new File(c.dir, "primary.key"), Primitives.passwordSeal(PRIMARY, Primitives.utf8(newPin), new byte[0], c.key.getEncoded()));
        }
        return err[0];
    }

    static int delete(String name) {
        File dir = dir(name);
        File[] files = dir.listFiles();
        if (files == null) {
            return NOT_FOUND;
        }
        for (File f : files) {
            f.delete();
        }
        return dir.delete() ? 0 : NOT_FOUND;
    }

    /** Installs a certificate whose public key is the container's. */
    static int install(String name, String pin, byte[] certificate) {
        int[] err = new int[1];
        Container c = open(name, pin, err);
        if (c == null) {
            return err[0];
        }
        java.security.cert.X509Certificate cert = Primitives.certificate(certificate);
        if (cert == null || !cert.getPublicKey().equals(c.publicKey)) {
            return 0x80090015; // NTE_BAD_PUBLIC_KEY
        }
        write(new File(c.dir, "certificate.cer"), certificate);
        return 0;
    }

    /** @return full names of all containers: those on the card and the local ones. */
    static String[] list() {
        List<String> names = new ArrayList<>();
        for (File parent : new File[]{card(), keysDir()}) {
            File[] dirs = parent.listFiles(File::isDirectory);
            for (File d : dirs == null ? new File[0] : dirs) {
                names.add(fullName(d));
            }
        }
        return names.toArray(new String[0]);
    }

    static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File f, byte[] data) {
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
