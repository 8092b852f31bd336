package com.apptimize;

class SettingsBuilder extends AbstractBuilder<SettingsBuilder> {
        private SettingsBuilder() {
        }

        @Override
        protected SettingsBuilder self() {
                return this;
        }
}
