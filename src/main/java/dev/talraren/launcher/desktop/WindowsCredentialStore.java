/*
 * Keeps one username and refresh-token pair as a single generic entry in the Windows credential
 * store, using JNA calls into Advapi32. load reads the entry with CredReadW and maps the returned
 * native block onto Credential. It then checks the size and content, deletes an invalid entry and
 * reports it as absent, and frees the block with CredFree once the read has succeeded. save
 * encodes the token as UTF-8, copies it and the wide-string target and user names into native
 * memory, and writes them with CredWriteW. delete treats a missing entry as success, and every
 * operation first passes through api(), which refuses outside Windows.
 */
package dev.talraren.launcher.desktop;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * Хранит только launcher-refresh token в Windows Credential Manager.
 */
final class WindowsCredentialStore {
    private static final String DEFAULT_TARGET_NAME = "TalraRen Launcher";
    /**
     * Read, write and delete all pass this same type, so together with the target name they
     * address the same entry.
     */
    private static final int CRED_TYPE_GENERIC = 1;
    /**
     * Keeps the entry across logon sessions on this machine rather than only for the current
     * session.
     */
    private static final int CRED_PERSIST_LOCAL_MACHINE = 2;
    /**
     * Windows "element not found" code, which means an absent entry rather than a failure.
     */
    private static final int ERROR_NOT_FOUND = 1168;
    /**
     * Enforced both when saving and when loading, so a stored blob over this size is never copied
     * into Java.
     */
    private static final int MAX_SECRET_BYTES = 512;

    /**
     * Sole key for load, save and delete; two stores with different targets never see each other's
     * entries.
     */
    private final String targetName;

    WindowsCredentialStore() {
        this(LauncherEnvironment.credentialTarget());
    }

    WindowsCredentialStore(String targetName) {
        this.targetName = targetName;
    }

    Optional<StoredLauncherCredential> load() {
        CredentialApi api = api();
        PointerByReference reference = new PointerByReference();
        if (!api.CredReadW(new WString(targetName), CRED_TYPE_GENERIC, 0, reference)) {
            // Read straight after the failed call, before any other native call can replace the
            // thread's last-error value.
            int error = Native.getLastError();
            if (error == ERROR_NOT_FOUND) {
                return Optional.empty();
            }
            throw failure("прочитать", error);
        }
        Pointer pointer = reference.getValue();
        try {
            Credential credential = new Credential(pointer);
            // A null user pointer becomes an empty name, which the blank check below turns into
            // deletion.
            String username = credential.UserName == null ? "" : credential.UserName.getWideString(0);

            // Длина берётся только из Credential Manager, но жёстко ограничивается.
            // Повреждённая или внешне изменённая запись не даёт JNA читать произвольную память.
            if (credential.CredentialBlob == null
                    || credential.CredentialBlobSize <= 0
                    || credential.CredentialBlobSize > MAX_SECRET_BYTES) {
                delete();
                return Optional.empty();
            }

            // Copies exactly the checked number of bytes; for example, a 40-byte blob yields a
            // 40-byte array.
            byte[] secretBytes = credential.CredentialBlob.getByteArray(
                    0, credential.CredentialBlobSize
            );
            try {
                String refreshToken = new String(secretBytes, StandardCharsets.UTF_8);

                // Неполная запись не считается частично восстановленной сессией.
                // Удаляем её.
                if (username.isBlank() || refreshToken.isBlank()) {
                    delete();
                    return Optional.empty();
                }
                return Optional.of(new StoredLauncherCredential(username, refreshToken));
            } finally {
                // Zeroes only the byte copy; the decoded String stays in the heap until collected.
                Arrays.fill(secretBytes, (byte) 0);
            }
        } finally {
            // Credential's pointer fields point into this block, so none of them may be read after
            // it is freed.
            api.CredFree(pointer);
        }
    }

    /**
     * Rejects blank input before touching native memory, so load never finds an entry written by
     * this method with an empty part.
     */
    void save(String username, String refreshToken) {
        CredentialApi api = api();
        if (username == null || username.isBlank()
                || refreshToken == null || refreshToken.isBlank()) {
            throw new CredentialStoreException("Нельзя сохранить пустую launcher-сессию");
        }

        // The limit applies to the UTF-8 byte count, not characters: 300 Cyrillic letters take 600
        // bytes and are rejected.
        byte[] secretBytes = refreshToken.getBytes(StandardCharsets.UTF_8);
        if (secretBytes.length > MAX_SECRET_BYTES) {
            Arrays.fill(secretBytes, (byte) 0);
            throw new CredentialStoreException(
                    "Launcher-сессия превышает лимит Windows Credential Manager"
            );
        }

        // The native buffers live only for this call; CredWriteW copies what it stores.
        Memory target = wideString(targetName);
        Memory user = wideString(username);
        Memory secret = new Memory(secretBytes.length);
        secret.write(0, secretBytes, 0, secretBytes.length);
        try {
            Credential credential = new Credential();
            credential.Type = CRED_TYPE_GENERIC;
            credential.TargetName = target;
            credential.CredentialBlobSize = secretBytes.length;
            credential.CredentialBlob = secret;
            credential.Persist = CRED_PERSIST_LOCAL_MACHINE;
            credential.UserName = user;
            // Pushes the Java field values into the structure's native memory, which the native
            // call reads.
            credential.write();

            // CredWriteW creates the entry or replaces one with the same target and type, so
            // saving again overwrites the previous session.
            if (!api.CredWriteW(credential, 0)) {
                throw failure("сохранить", Native.getLastError());
            }
        } finally {
            // Снижаем окно, в котором refresh token остаётся в нашей памяти и heap-dump.
            secret.clear();
            Arrays.fill(secretBytes, (byte) 0);
        }
    }

    /**
     * Also called from load to discard unusable entries.
     */
    void delete() {
        CredentialApi api = api();
        if (!api.CredDeleteW(new WString(targetName), CRED_TYPE_GENERIC, 0)) {
            int error = Native.getLastError();
            if (error != ERROR_NOT_FOUND) {
                throw failure("удалить", error);
            }
        }
    }

    /**
     * Every call goes through here, so outside Windows load, save and delete refuse while the
     * store itself can still be created.
     */
    private static CredentialApi api() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                .startsWith("windows")) {
            throw new CredentialStoreException("Защищённое сохранение доступно только в Windows");
        }
        return CredentialApi.INSTANCE;
    }

    private static Memory wideString(String value) {
        // One extra wide character holds the terminating zero; the cast to long happens before
        // multiplying, so "abc" with a two-byte WCHAR takes 8 bytes.
        Memory memory = new Memory((long)(value.length() + 1) * Native.WCHAR_SIZE);
        memory.setWideString(0, value);
        return memory;
    }

    private static CredentialStoreException failure(String action, int error) {
        return new CredentialStoreException(
                "Не удалось " + action + " защищённую launcher-сессию (Windows error " + error + ")"
        );
    }

    /**
     * W32APIOptions.DEFAULT_OPTIONS makes JNA pass Java strings as wide strings and map calls to
     * the W variants.
     */
    private interface CredentialApi extends StdCallLibrary {
        CredentialApi INSTANCE = Native.load(
                "Advapi32", CredentialApi.class, W32APIOptions.DEFAULT_OPTIONS
        );

        boolean CredWriteW(Credential credential, int flags);

        boolean CredReadW(
                WString targetName, int type, int flags, PointerByReference credential
        );

        boolean CredDeleteW(WString targetName, int type, int flags);

        void CredFree(Pointer credential);
    }

    /**
     * This order must match the native CREDENTIALW layout field for field; reordering shifts every
     * offset JNA reads or writes.
     */
    @Structure.FieldOrder({
            "Flags", "Type", "TargetName", "Comment", "LastWritten",
            "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount",
            "Attributes", "TargetAlias", "UserName"
    })
    public static final class Credential extends Structure {
        public int Flags;
        public int Type;
        public Pointer TargetName;
        public Pointer Comment;
        // Preallocated so the FILETIME is laid out inline, as the native structure expects.
        public WinBase.FILETIME LastWritten = new WinBase.FILETIME();
        public int CredentialBlobSize;
        public Pointer CredentialBlob;
        public int Persist;
        public int AttributeCount;
        public Pointer Attributes;
        public Pointer TargetAlias;
        public Pointer UserName;

        public Credential() {
        }

        // Reads the native memory at once, so the fields reflect the block before CredFree is
        // called.
        public Credential(Pointer pointer) {
            super(pointer);
            read();
        }
    }
}
