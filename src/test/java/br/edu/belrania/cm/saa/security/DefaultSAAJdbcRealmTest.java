/*
 * Checks the realm's lookups against the shared test database: roles are limited to the selected
 * system, the full name comes from the login, and failing queries give empty results instead of
 * exceptions.
 */
package br.edu.belrania.cm.saa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

public class DefaultSAAJdbcRealmTest {

    private DefaultSAAJdbcRealm realm;

    @Before
    public void criarRealm() throws Exception {
        // Creates the shared H2 database once, before the realm is built.
        BancoSaa.dadosDeTeste();
        realm = new DefaultSAAJdbcRealm();
    }

    @Test
    public void papeisSomenteDoSistemaEscolhido() {
        assertEquals(List.of("admin"), realm.getRoleNamesForUser("joao"));
        assertTrue(realm.getRoleNamesForUser("desconhecido").isEmpty());
        // joao holds admin in system saa and aluno in outro, so switching systems changes the
        // single role returned.
        realm.setSystem("outro");
        assertEquals(List.of("aluno"), realm.getRoleNamesForUser("joao"));
    }

    @Test
    public void nomeCompletoDoLogin() {
        assertEquals("João da Silva", realm.getNameForUser("joao"));
        assertNull(realm.getNameForUser("desconhecido"));
    }

    @Test
    public void consultaComErroNaoLancaExcecao() {
        JdbcDataSource semTabelas = new JdbcDataSource();
        semTabelas.setURL("jdbc:h2:mem:vazio");
        realm.setDataSource(semTabelas);
        assertTrue(realm.getRoleNamesForUser("joao").isEmpty());
        assertNull(realm.getNameForUser("joao"));
    }
}
