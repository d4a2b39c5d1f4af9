/*
 * Checks saveOrUpdate on mq_message with primary key id: a row without an id is inserted and its
 * generated key returned. Saving again with that id updates the same row and returns the same key.
 */
package site.evviren.dframe;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SaveOrUpdateTest extends DframeTestSupport {

    @Test
    void insertsWithoutKeyThenUpdatesByKeyAndReturnsTheKey() {
        Object id = script("return db.table('mq_message').primary('id').saveOrUpdate({topic: 'save', content: 'first'})", Map.of());
        Object same = script("return db.table('mq_message').primary('id').saveOrUpdate({id: id, topic: 'save', content: 'second'})", Map.of("id", id));
        assertThat(same).isEqualTo(id);
        // Exactly one row remains for topic 'save', holding the second content, which proves the
        // second call updated rather than inserted.
        assertThat(script("return db.select('select content from mq_message where topic = #{topic}')", Map.of("topic", "save")))
                .isEqualTo(java.util.List.of(Map.of("content", "second")));
    }
}
