/*
 * An example bean whose public methods hello, tag and name become POST /demoService/hello, /tag
 * and /name, each reading its arguments from same-named JSON body properties. For example,
 * {"name":"x","times":2} makes hello return "hello x hello x".
 */
package com.jalnenix.fastapi.example;

import com.jalnenix.fastapi.core.annotation.FastApiMapping;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 示例服务，方法发布为 POST /demoService/{methodName}
 */
@Service
@FastApiMapping
public class DemoService {

    public String hello(String name, int times) {
        return String.join(" ", Collections.nCopies(times, "hello " + name));
    }

    /**
     * The returned tags come from the tags argument; user.tags() is ignored.
     */
    public DemoUser tag(DemoUser user, List<Integer> tags) {
        return new DemoUser(user.name(), user.age(), tags);
    }

    @Operation(description = "服务名称")
    public String name() {
        return "fast-api example";
    }

    /**
     * 示例模型
     */
    public record DemoUser(String name, Integer age, List<Integer> tags) {
    }
}
