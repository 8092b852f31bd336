/*
 * Concrete builder that meets AbstractBuilder's self-type contract by returning itself from
 * self(), so inherited chained setters keep this type.
 */
package com.apptimize;

class SettingsBuilder extends AbstractBuilder<SettingsBuilder> {
        SettingsBuilder() {
        }

        @Override
        protected SettingsBuilder self() {
                return this;
        }
}
