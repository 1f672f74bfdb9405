package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OperationInfo extends AbstractImporter implements Serializable {

    /**
     * Идентификатор операции.
     */
    String id;

    /**
     * Тип операции.
     */
    String type;

    /**
     * Описание операции.
     */
    Map<String, String> description;

    /**
     * Время создания.
     */
    long createdAt;

    /**
     * Время выполнения.
     */
    long completedAt;

    /**
     * Время подтверждения.
     */
    long confirmedAt;

    /**
     * Состояние операции.
     */
    State state;

    /**
     * Информация о действиях.
     */
    Action[] actions;

    OperationInfo() {
    }

    public enum State {
        /**
         * Запрос только что создан.
         */
        Created,

        /**
         * Запрос принят мобильным приложением. Возможно, ожидает подтверждения пользователя.
         */
        Challenged,

        /**
         * Запрос ожидает выполнения мобильным приложением.
         */
        Running,

        /**
         * Запрос выполняется мобильным приложением.
         */
        Processing,

        /**
         * Запрос отклонен мобильным приложением.
         */
        Declined,

        /**
         * Запрос был отменен пользователем.
         */
        Cancelled,

        /**
         * Запрос неудачно завершел выполнение.
         */
        Error,

        /**
         * Запрос истек.
         */
        Expired,

        /**
         * Запрос успешно выполнен.
         */
        Completed,

        /**
         * Запрос успешно выполнен и подтвержден.
         */
        Confirmed
    }

    public static class Action implements Serializable {
        /**
         * ID действия.
         */
        protected String id;

        /**
         * ID дкоумента.
         */
        protected String documentId;

        /**
         * ID оригинального документа.
         */
        protected String originalDocumentId;

        /**
         * Статус операции.
         */
        protected ActionStatus status;

        /**
         * Состояние операции.
         */
        protected ActionState state;

        /**
         * Результат выполнения операции.
         */
        protected String resultValue;

        /**
         * Ошибка.
         */
        protected String error;

        /**
         * Описание ошибки.
         */
        protected String errorDescription;

        @Nullable
        protected static Action importFromJSON(JSONObject actionJson) {
            Action result = new Action();
            try {
                result.id = JsonUtils.getString(actionJson, "id");
                result.documentId = JsonUtils.getString(actionJson, "documentId");
                result.originalDocumentId = JsonUtils.getString(actionJson, "originalDocumentId");

                String encodedStatus = JsonUtils.getString(actionJson, "status");
                try {
                    result.status = ActionStatus.valueOf(encodedStatus);
                } catch (Exception e) {
                    Logger.warning("OperationInfo", "Unknown action status", e);
                    result.status = null;
                }

                String encodedState = JsonUtils.getString(actionJson, "state");
                try {
                    result.state = ActionState.valueOf(encodedState);
                } catch (Exception e) {
                    Logger.warning("OperationInfo", "Unknown action state", e);
                    result.state = null;
                }

                result.resultValue = JsonUtils.getString(actionJson, "resultValue");
                result.error = JsonUtils.getString(actionJson, "error");
                result.errorDescription = JsonUtils.getString(actionJson, "errorDescription");
            } catch (Exception e) {
                Logger.warning("OperationInfo", "Failed to parse action info", e);
                return null;
            }
            return result;
        }

        @Nullable
        public String getId() {
            return id;
        }

        @Nullable
        public String getDocumentId() {
            return documentId;
        }

        @Nullable
        public String getOriginalDocumentId() {
            return originalDocumentId;
        }

        @Nullable
        public ActionStatus getStatus() {
            return status;
        }

        @Nullable
        public ActionState getState() {
            return state;
        }

        @Nullable
        public String getResultValue() {
            return resultValue;
        }

        @Nullable
        public String getError() {
            return error;
        }

        @Nullable
        public String getErrorDescription() {
            return errorDescription;
        }

        @NonNull
        @Override
        public String toString() {
            return "Action{" +
                    "id='" + id + '\'' +
                    ", documentId='" + documentId + '\'' +
                    ", originalDocumentId='" + originalDocumentId + '\'' +
                    ", status='" + status + '\'' +
                    ", state='" + state + '\'' +
                    ", resultValue='" + resultValue + '\'' +
                    ", error='" + error + '\'' +
                    ", errorDescription='" + errorDescription + '\'' +
                    '}';
        }

        /**
         * Статус операции.
         */
        public enum ActionStatus {
            /**
             * Действие еще не завершено.
             */
            Considering,

            /**
             * Документ подтвержден.
             */
            Approved,

            /**
             * Документ отклонен.
             */
            Declined,

            /**
             * Обработка документа отложена.
             */
            Postponed,

            /**
             * Действие завершено с ошибкой.
             */
            Error
        }

        /**
         * Состояние операции.
         */
        public enum ActionState {
            /**
             * Операция ожидает инициализации мобильным приложением.
             */
            Pending,

            /**
             * Операция выполняется мобильным приложением.
             */
            Executing,

            /**
             * Операция завершена мобильным приложением.
             */
            Executed,

            /**
             * Завершено с ошибкой.
             */
            Error
        }
    }

    /**
     * Возвращает идентификатор операции.
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Возвращает тип операции.
     */
    @Nullable
    public String getType() {
        return type;
    }

    /**
     * Возвращает описание операции.
     */
    @NonNull
    public Map<String, String> getDescription() {
        return description;
    }

    /**
     * Возвращает время создания операции.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Возвращает время завершения.
     */
    public long getCompletedAt() {
        return completedAt;
    }

    /**
     * Возвращает время подтверждения операции.
     */
    public long getConfirmedAt() {
        return confirmedAt;
    }

    /**
     * Возвращает состояние операции.
     */
    @Nullable
    public State getState() {
        return state;
    }

    /**
     * Возвращает массив действий.
     */
    @NonNull
    public Action[] getActions() {
        if (actions == null) {
            actions = new Action[0];
        }
        return actions;
    }

    @NonNull
    @Override
    public String toString() {
        return "OperationInfo{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", description=" + description +
                ", createdAt=" + createdAt +
                ", completedAt=" + completedAt +
                ", confirmedAt=" + confirmedAt +
                ", state=" + state +
                ", actions=" + Arrays.toString(actions) +
                '}';
    }

    @NonNull
    @Override
    protected OperationInfo importFromAPI(@NonNull String jsonString) {
        try {
            JSONObject baseObject = new JSONObject(jsonString);
            id = baseObject.getString("id");
            type = JsonUtils.getString(baseObject, "type");
            createdAt = JsonUtils.getLong(baseObject, "createdAt");
            confirmedAt = JsonUtils.getLong(baseObject, "confirmedAt");
            completedAt = JsonUtils.getLong(baseObject, "completedAt");

            String stateString = JsonUtils.getString(baseObject, "state");
            try {
                state = State.valueOf(stateString);
            } catch (Exception e) {
                Logger.error("OperationInfo", "Operation state is undefined", e);
                state = null;
            }

            description = new HashMap<String, String>();
            try {
                if (baseObject.has("description") && !baseObject.isNull("description")) {
                    JSONObject jsonObject = new JSONObject(baseObject.getString("description"));
                    JSONObject keys = jsonObject.getJSONObject("keys");
                    JSONObject values = jsonObject.getJSONObject("values");

                    Iterator<String> it = keys.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String title = JsonUtils.getString(keys, key);
                        String value = JsonUtils.getString(values, key);

                        if (title == null || value == null ||
                                title.isEmpty() || value.isEmpty()) {
                            Logger.info("OperationInfo", "Failed to parse key " + key);
                        } else {
                            description.put(title, value);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warning("OperationInfo", "Failed to parse operation description", e);
            }

            if (baseObject.has("actions") && !baseObject.isNull("actions")) {
                try {
                    JSONArray actionsJson = baseObject.getJSONArray("actions");
                    List<Action> list = new ArrayList<>();
                    for (int i = 0; i < actionsJson.length(); i++) {
                        Action action = Action.importFromJSON(actionsJson.getJSONObject(i));
                        if (action != null) {
                            list.add(action);
                        }
                    }

                    actions = new Action[list.size()];
                    list.toArray(actions);
                } catch (Exception e) {
                    Logger.error("OperationInfo", "Cannot parse actions information properly", e);
                    actions = new Action[0];
                }
            }

            imported = true;
        } catch (Exception e) {
            Logger.error("OperationInfo", "Caught exception while trying to import operation info data");
            imported = false;
        }
        return this;
    }
}
