/*
 * Carries the licence owner's name, contact and address as fourteen strings, set only through
 * Builder and not changed after. The object is Serializable and is held by LicenseRequest, whose
 * serialized bytes DigestValidator checks against a signature, so this class's fields are part of
 * those signed bytes.
 */
package com._1c.license.activator.data;

import java.io.Serializable;

/**
 * The licence owner's details, as the licence request carries them.
 */
public final class CustomerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ObjectOutputStream writes each field's name and type along with its value, so renaming,
     * adding, removing or retyping any of these fields changes a serialized request's bytes, and a
     * signature made over the old bytes no longer verifies against the new ones.
     */
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String email;
    private final String enterprise;
    private final String country;
    private final String zipCode;
    private final String state;
    private final String area;
    private final String town;
    private final String street;
    private final String house;
    private final String building;
    private final String room;

    /**
     * Copies each builder field as it stands when build() is called; nothing is checked, so any
     * field left unset on the builder is null here, and a builder with nothing set gives all-null
     * details.
     */
    private CustomerInfo(Builder builder) {
        firstName = builder.firstName;
        middleName = builder.middleName;
        lastName = builder.lastName;
        email = builder.email;
        enterprise = builder.enterprise;
        country = builder.country;
        zipCode = builder.zipCode;
        state = builder.state;
        area = builder.area;
        town = builder.town;
        street = builder.street;
        house = builder.house;
        building = builder.building;
        room = builder.room;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getState() {
        return state;
    }

    public String getArea() {
        return area;
    }

    public String getTown() {
        return town;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getBuilding() {
        return building;
    }

    public String getRoom() {
        return room;
    }

    /**
     * Builds the owner's details field by field.
     */
    public static final class Builder {
        /**
         * The builder's fields start null and each setter overwrites one; because build() copies
         * them into a new object, later setter calls don't change a CustomerInfo already built,
         * and one builder can build several.
         */
        private String firstName;
        private String middleName;
        private String lastName;
        private String email;
        private String enterprise;
        private String country;
        private String zipCode;
        private String state;
        private String area;
        private String town;
        private String street;
        private String house;
        private String building;
        private String room;

        /**
         * Each setter returns the same builder so calls can chain; calling a setter twice keeps
         * the last value, and passing null clears it.
         */
        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder middleName(String middleName) {
            this.middleName = middleName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder enterprise(String enterprise) {
            this.enterprise = enterprise;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder zipCode(String zipCode) {
            this.zipCode = zipCode;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder area(String area) {
            this.area = area;
            return this;
        }

        public Builder town(String town) {
            this.town = town;
            return this;
        }

        public Builder street(String street) {
            this.street = street;
            return this;
        }

        public Builder house(String house) {
            this.house = house;
            return this;
        }

        public Builder building(String building) {
            this.building = building;
            return this;
        }

        public Builder room(String room) {
            this.room = room;
            return this;
        }

        public CustomerInfo build() {
            return new CustomerInfo(this);
        }
    }
}
