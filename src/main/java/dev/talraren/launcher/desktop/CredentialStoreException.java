package dev.talraren.launcher.desktop;

/**
 * Unchecked, so credential store failures propagate without throws clauses.
 */
final class CredentialStoreException extends RuntimeException {
    CredentialStoreException(String message) {
        super(message);
    }
}
