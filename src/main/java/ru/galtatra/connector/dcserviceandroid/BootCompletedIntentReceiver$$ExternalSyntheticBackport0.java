package ru.galtatra.connector.dcserviceandroid;

public final class BootCompletedIntentReceiver$$ExternalSyntheticBackport0 {
}
