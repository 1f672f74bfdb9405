package ru.altatro.ckey.sdk.v1;

/**
 * Шаги SSK протокола.
 */
enum KeyOperation {
    /**
     * getType returns fixed numbers rather than ordinals, so reordering these constants keeps
     * protocol values.
     */
    KEY_USAGE(0),         // Шаг протокола при вызовах key usage.
    KEY_SETUP(1),          // Шаг протокола при вызовах key setup.
    CHANGE_PASSWORD(2);   // Шаг протокола при вызовах смены пароля ключа.


    private final int type;

    /**
     * Констркутор.
     *
     * @param type Тип операции.
     */
    KeyOperation(int type) {
        this.type = type;
    }

    /**
     * @return Тип операции.
     */
    int getType() {
        return type;
    }
}
