/*
 * Holds five strings and compares them by value: equals and hashCode both read all five fields, so
 * two instances with the same strings, nulls included, are equal and hash alike. Getters expose
 * the first four; the fifth is read only by equals, hashCode and toString.
 */
package com.elsano.onmerise.hsdifjoasudfsdf.data.model;

import java.util.Objects;

public final class Quintet {
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;

    public Quintet(String first, String second, String third, String fourth, String fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public final String getFirst() {
        return this.first;
    }

    public final String getSecond() {
        return this.second;
    }

    public final String getThird() {
        return this.third;
    }

    public final String getFourth() {
        return this.fourth;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference is equal at once; otherwise the other object must be a Quintet whose
        // five fields match one by one, and Objects.equals lets two nulls match.
        if (this != obj) {
            if (obj instanceof Quintet) {
                Quintet quintet = (Quintet) obj;
                if (Objects.equals(this.first, quintet.first) && Objects.equals(this.second, quintet.second) && Objects.equals(this.third, quintet.third) && Objects.equals(this.fourth, quintet.fourth) && Objects.equals(this.fifth, quintet.fifth)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields left to right as h = h * 31 + fieldHash, with null counting as 0; five
        // null fields give 0, and the fifth is added without a final multiply.
        int hashCode = (this.first != null ? this.first.hashCode() : 0) * 31;
        int hashCode2 = (hashCode + (this.second != null ? this.second.hashCode() : 0)) * 31;
        int hashCode3 = (hashCode2 + (this.third != null ? this.third.hashCode() : 0)) * 31;
        int hashCode4 = (hashCode3 + (this.fourth != null ? this.fourth.hashCode() : 0)) * 31;
        return hashCode4 + (this.fifth != null ? this.fifth.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The labels are not the field names.
        return "iosudfasfsf(sadofsdf=" + this.first + ", sdufiasf=" + this.second + ", osdaiuf=" + this.third + ", osduff=" + this.fourth + ", sdfi9daf=" + this.fifth + ")";
    }
}
