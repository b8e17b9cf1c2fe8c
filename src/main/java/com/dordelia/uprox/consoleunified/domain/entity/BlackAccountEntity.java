/*
 * Maps one row of the black_account table, whose only column, account, is also the primary key.
 * Lombok supplies accessors, a builder and a static of(account) factory. Equality and hash code
 * rest on account alone, so two instances with the same account string are equal, and two with
 * null accounts are equal too.
 */
package com.dordelia.uprox.consoleunified.domain.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "black_account")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class BlackAccountEntity implements Serializable {

    @Serial
    private static final long serialVersionUID = -6756753392022654916L;

    @Id
    @Column(name = "account")
    private String account;


    @Override
    public boolean equals (Object o)
    {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;
        BlackAccountEntity that = ( BlackAccountEntity ) o;
        return Objects.equals( account, that.account );
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash( account );
    }
}
