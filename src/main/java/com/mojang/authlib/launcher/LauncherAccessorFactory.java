package com.mojang.authlib.launcher;

import dev.talraren.launcher.gameauth.TalraRenLauncherAccessor;

public final class LauncherAccessorFactory {
    private LauncherAccessorFactory() {
    }

    /**
     * Self-tests the accessor before returning it. Any failure is logged through the accessor
     * itself and then rethrown as IllegalStateException.
     */
    public static LauncherAccessor create() {
        TalraRenLauncherAccessor accessor = new TalraRenLauncherAccessor();
        try {
            accessor.selfTest();
            accessor.debug("TalraRen session bridge initialized");
            return accessor;
        } catch (Throwable error) {
            accessor.error(error);
            throw new IllegalStateException("Не удалось инициализировать игровую сессию TalraRen", error);
        }
    }
}
